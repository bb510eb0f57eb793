/*
 * Turns the value of an equality filter on correction requests into its Firebase-encoded form, as
 * a no-argument function the caller invokes when it needs the value. Encoder settings are copied
 * from the filter builder, a serializer is chosen from the value's runtime type, and the encoder's
 * result is returned. Null yields null.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.FilterBuilder
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.internal.EncodeSettingsImpl
import dev.gitlive.firebase.internal.FirebaseEncoderImpl
import dev.gitlive.firebase.internal.FirebaseListSerializer
import dev.gitlive.firebase.internal.FirebaseMapSerializer
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.serializer

internal class CorrectionRequestsStoreEqualTo(
    private val expected: Any?,
    private val filter: FilterBuilder,
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        // Values the library marks as special skip encoding and are returned unchanged.
        if (expected != null && isSpecialValue(expected)) return expected

        val builder = EncodeSettingsImpl.Builder()
        builder.copyFrom(filter)
        val settings = builder.buildEncodeSettings()

        return if (expected != null) {
            with(FirebaseEncoderImpl(settings)) {
                @Suppress("UNCHECKED_CAST")
                val serializer = runCatching { check(expected is String); serializer<String>() }.getOrNull()
                    ?: when (expected) {
                        is Map<*, *> -> FirebaseMapSerializer()
                        is List<*> -> FirebaseListSerializer()
                        is Set<*> -> FirebaseListSerializer()
                        else ->
                            expected::class.serializer()
                                as KSerializer<Any?>
                    }

                @Suppress("UNCHECKED_CAST") encodeSerializableValue(
                    serializer as SerializationStrategy<Any?>,
                    expected,
                )
                // The encoder holds its output in value, so it is read only after
                // encodeSerializableValue has run.
                value
            }
        } else null
    }
}
