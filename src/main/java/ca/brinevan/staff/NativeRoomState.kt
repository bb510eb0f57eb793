package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Timeline

/** The chat's room selection and timeline binding, with the SDK's types. */
internal typealias NativeRoomState = ChatRoomState<NativeRoom, Timeline, Client>
