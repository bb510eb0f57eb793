/*
 * Puts Firebase Auth, Firestore and the backend callables reached through
 * StaffBackend.httpsCallable behind one StaffRepository. Reads come back as Flows over Firestore
 * snapshot listeners, each passed through its own wrapping flow class. Most writes go through
 * named callables, with the small serializable request and result types declared here. Chat sends
 * and read marks instead write Firestore documents directly. Sign-in, sign-out and password
 * changes also update shared state in NotificationSession and PasswordChangeSession, and the await
 * extension at the end turns Play services Tasks into suspend calls.
 */
package ca.brinevan.staff

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.Direction
import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.FieldValue
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * True for 8 to 128 characters that are not all whitespace; eight spaces pass the length check but
 * fail isNotBlank.
 */
fun validEmployeeInitialPassword(value: String): Boolean {
    return value.length in 8..128 && value.isNotBlank()
}

/**
 * Sent by signIn to the signInEmail callable; the answer decodes as UsernameResult and its email
 * is used for the real sign-in.
 */
@Serializable
private data class UsernameRequest(val username: String)

@Serializable
private data class UsernameResult(val email: String)

/**
 * Sent by requestAccountDeletion; the backend answers with a reference string in DeletionResult.
 */
@Serializable
private data class DeletionRequest(val requestId: String)

@Serializable
private data class DeletionResult(val reference: String)

/**
 * Sent by resetEmployeePassword; the reply is decoded as PasswordResetResult but its value is not
 * used.
 */
@Serializable
private data class PasswordResetRequest(val uid: String, val newPassword: String)

/**
 * Body of requestCorrection; type and claimedLocalTime are passed through as strings, exactly as
 * the caller gave them.
 */
@Serializable
internal data class CorrectionSubmitRequest(
    val requestId: String,
    val storeId: String,
    val type: String,
    val claimedLocalTime: String,
    val reason: String,
)

/**
 * The backend's answer; requestCorrection throws CorrectionRejected when recorded is false and
 * returns normally when it is true.
 */
@Serializable
private data class CorrectionSubmitResult(val recorded: Boolean)

/**
 * Sent by saveStore with the whole store; isNew is false unless the caller says otherwise.
 */
@Serializable
internal data class StoreRequest(val store: StoreDoc, val isNew: Boolean)

/** The app's one gateway to auth, the database and the backend's callables. */
class StaffRepository {
    /**
     * Auth uses the Android SDK directly, so its Tasks go through the await extension below, while
     * db is the dev.gitlive wrapper whose calls already suspend.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = Firebase.firestore

    /** Emits the signed-in user, or null, on every sign-in and sign-out. */
    val authUsers: Flow<FirebaseUser?> = callbackFlow {
        // trySend never suspends; Firebase also calls the listener once when it is added, so a
        // collector gets the current user straight away.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        // Keeps the flow open until the collector cancels, then removes the listener.
        awaitClose { auth.removeAuthStateListener(listener) }
    }
    val currentAuthUser: FirebaseUser? get() = auth.currentUser
    val currentUid: String? get() = auth.currentUser?.uid
    /**
     * Non-null only during changePassword, from after the old password is proven until its finally
     * block.
     */
    val passwordChangeUid: String? get() = PasswordChangeSession.uid
    /**
     * changing is true while changePassword runs; profileGeneration goes up by one each time an
     * attempt ends, whether it succeeded or not.
     */
    internal val passwordSessionUi = MutableStateFlow(PasswordSessionUi())

    /**
     * Listens to a single employee document; MyProfileFilterFlow and MyProfileMapFlow turn its
     * snapshots into an EmployeeDoc or null.
     */
    fun myProfile(uid: String): Flow<EmployeeDoc?> =
        MyProfileMapFlow(MyProfileFilterFlow(db.collection("employees").document(uid).snapshots))

    /** A profile that reads fine again clears the last session error. */
    fun syncAccessState(uid: String, accessRevoked: Boolean) {
        // A revoked profile, or one for a different uid than the signed-in user, leaves any
        // existing error in place.
        if (!accessRevoked && uid == currentUid) NotificationSession.error.value = null
    }

    suspend fun signIn(identifier: String, password: String) {
        // Trimmed, so spaces around a typed email or username reach neither the lookup nor the
        // sign-in.
        val name = identifier.trim()
        // A username is exchanged for its account's email first.
        val email = if ("@" in name) name else StaffBackend.httpsCallable("signInEmail")(UsernameRequest(name))
            .data<UsernameResult>().email
        auth.signInWithEmailAndPassword(email, password).await()
        // These steps run only after await returns, because a failed sign-in throws before them;
        // the refresh hook is skipped when it is not set.
        NotificationSession.error.value = null
        NotificationSession.refreshAfterAuthentication?.invoke()
    }

    /** Removes this device's alerts first, when the push hooks are set; a failure keeps the session. */
    suspend fun signOut() {
        // The hook gets a SignOutFailureHandler wrapping this coroutine and must resume it with a
        // failure message or null.
        NotificationSession.prepareSignOut?.let { prepare ->
            val failure = suspendCancellableCoroutine<String?> { prepare(SignOutFailureHandler(it)) }
            // The message becomes the exception text the caller sees, and auth.signOut is never
            // reached.
            if (failure != null) throw IllegalStateException(failure)
        }
        auth.signOut()
    }

    suspend fun signOutRevoked(uid: String) {
        // Does nothing when uid is not the signed-in user.
        if (currentUid == uid) signOut()
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val user = auth.currentUser ?: throw IllegalStateException("Not signed in")
        val email = user.email.orEmpty()
        // Signing in again with the current password proves it before anything changes.
        auth.signInWithEmailAndPassword(email, current).await()
        // Set only after the reauth succeeds; the finally block below clears it on every path
        // after this point.
        PasswordChangeSession.uid = user.uid
        passwordSessionUi.value = passwordSessionUi.value.copy(changing = true)
        try {
            // Each attempt sends a fresh id from newClientId.
            val result = StaffBackend.httpsCallable("changePassword")(
                ChangePasswordRequest(newPassword, newClientId())
            ).data<ChangePasswordResult>()
            if (!result.passwordChanged) throw IllegalStateException("Password not changed")
            // Waits the longer of the fixed delay and the time left until signInAfterMs. With
            // signInDelayMs 500 and signInAfterMs 2000 ms from now, it waits 2000 ms. If
            // signInAfterMs is already past, the remainder is negative and the 500 wins.
            delay(maxOf(result.signInDelayMs, result.signInAfterMs - nowEpochMillis()))
            try {
                auth.signInWithEmailAndPassword(email, newPassword).await()
            } catch (e: Exception) {
                // The password has already changed at this point, so the user is signed out and
                // the caller gets PasswordChangedSignInRequired.
                auth.signOut()
                throw PasswordChangedSignInRequired()
            }
        } finally {
            PasswordChangeSession.uid = null
            // Builds a new state instead of copying, so changing becomes false and the generation
            // rises by one, for example from 3 to 4.
            passwordSessionUi.value = PasswordSessionUi(false, passwordSessionUi.value.profileGeneration + 1)
        }
    }

    /**
     * The callable's reply is not read.
     */
    suspend fun updateMyAvatar(avatarBase64: String) {
        StaffBackend.httpsCallable("updateMyAvatar")(AvatarRequest(avatarBase64))
    }

    /** Proves the password, then files the request; answers the backend's reference. */
    suspend fun requestAccountDeletion(password: String, requestId: String): String {
        val user = auth.currentUser ?: throw IllegalStateException("Not signed in")
        // The proof is a fresh sign-in; a wrong password makes await throw before the callable
        // runs.
        auth.signInWithEmailAndPassword(user.email.orEmpty(), password).await()
        return StaffBackend.httpsCallable("requestAccountDeletion")(DeletionRequest(requestId))
            .data<DeletionResult>().reference
    }

    suspend fun matrixLogin(): MatrixLoginGrant =
        StaffBackend.httpsCallable("matrixLogin")().data()

    // Stores and work links

    fun stores(): Flow<List<StoreDoc>> = StaffRepositoryStoresFlow(db.collection("stores").snapshots, this)

    suspend fun saveStore(store: StoreDoc, isNew: Boolean = false) {
        StaffBackend.httpsCallable("saveStore")(StoreRequest(store, isNew))
    }

    /** The active links; the screen keeps those for the employee's role and stores. */
    fun tools(): Flow<List<ToolLink>> = StaffRepositoryToolsFlow(
        db.collection("tools").where { equalTo("active", StaffRepositoryToolsEqualTo(true, this)) }.snapshots,
        this,
    )

    /**
     * Every tool document, active or not, unlike tools().
     */
    fun allTools(): Flow<List<ToolLink>> = AllToolsFlow(db.collection("tools").snapshots)

    suspend fun saveTool(request: ToolLinkRequest) {
        StaffBackend.httpsCallable("saveTool")(request)
    }

    // Shifts

    fun myShifts(uid: String, fromMs: Long, toMs: Long): Flow<List<Shift>> = MyShiftsMapFlow(
        db.collection("shifts").where {
            // Overlap test: a shift counts if it ends after fromMs and starts before toMs. Both
            // bounds are strict, so for a window of 10 to 20 a shift from 8 to 12 is kept, but one
            // from 20 to 25 is not.
            all(
                equalTo("employeeId", MyShiftsEqualToFilter(uid, this)),
                greaterThan("endAtMs", MyShiftsGreaterThanFilter(fromMs, this)),
                lessThan("startAtMs", MyShiftsLessThanFilter(toMs, this)),
            )
        }.snapshots,
        this,
    )

    fun storeShifts(storeId: String, fromMs: Long, toMs: Long): Flow<List<Shift>> = ShiftsMapFlow(
        db.collection("shifts").where {
            // The same overlap window as myShifts, filtered by store instead of employee.
            all(
                equalTo("storeId", EqualToValue(storeId, this)),
                greaterThan("endAtMs", GreaterThanValue(fromMs, this)),
                lessThan("startAtMs", LessThanValue(toMs, this)),
            )
        }.snapshots,
        this,
    )

    fun allShifts(fromMs: Long, toMs: Long): Flow<List<Shift>> = AllShiftsFlow(
        db.collection("shifts").where {
            // Only the overlap window, across every store and employee.
            all(
                greaterThan("endAtMs", GreaterThanValue(fromMs, this)),
                lessThan("startAtMs", LessThanValue(toMs, this)),
            )
        }.snapshots,
        this,
    )

    /**
     * Answers the shiftId from the callable's ShiftResult.
     */
    suspend fun saveShift(request: ShiftRequest): String =
        StaffBackend.httpsCallable("saveShift")(request).data<ShiftResult>().shiftId

    /**
     * Sends expectedVersion with the id; the reply is not read.
     */
    suspend fun removeShift(shiftId: String, expectedVersion: Int) {
        StaffBackend.httpsCallable("deleteShift")(ShiftDeleteRequest(shiftId, expectedVersion))
    }

    // Attendance and corrections

    fun attendanceState(uid: String): Flow<AttendanceStateDoc> =
        AttendanceStateFlow(db.collection("attendanceState").document(uid).snapshots, uid)

    /**
     * Newest events first by serverAt, and at most limit of them, 20 by default.
     */
    fun attendanceHistory(uid: String, limit: Int = 20): Flow<List<AttendanceEvent>> = AttendanceHistoryFlow(
        db.collection("attendance")
            .where { equalTo("employeeId", AttendanceHistoryEqualTo(uid, this)) }
            .orderBy("serverAt", Direction.DESCENDING)
            .limit(limit)
            .snapshots,
        this,
    )

    /**
     * Flattens the location sample into the request: latitude and longitude become a Position,
     * accuracy is widened to Double, and its age goes along in ms.
     */
    suspend fun clockPunch(
        storeId: String,
        type: String,
        position: LocationSample,
        requestId: String,
        replaceOpenEventId: String = "",
    ): PunchResult = StaffBackend.httpsCallable("clockPunch")(
        PunchRequest(
            storeId,
            type,
            Position(position.latitude, position.longitude),
            position.accuracyMeters.toDouble(),
            requestId,
            position.ageMs,
            replaceOpenEventId,
        )
    ).data()

    suspend fun pendingPunchStatus(requestId: String): PendingPunchResult =
        StaffBackend.httpsCallable("pendingPunchStatus")(PendingPunchRequest(requestId)).data()

    suspend fun requestCorrection(
        requestId: String,
        storeId: String,
        type: String,
        claimedLocalTime: String,
        reason: String,
    ) {
        val result = StaffBackend.httpsCallable("requestCorrection")(
            CorrectionSubmitRequest(requestId, storeId, type, claimedLocalTime, reason)
        ).data<CorrectionSubmitResult>()
        if (!result.recorded) throw CorrectionRejected()
    }

    /**
     * Every request from one employee, newest first by createdAt, with no limit.
     */
    fun myCorrectionRequests(uid: String): Flow<List<CorrectionRequest>> = MyCorrectionRequestsMapFlow(
        db.collection("correctionRequests")
            .where { equalTo("employeeId", MyCorrectionRequestsEqualTo(uid, this)) }
            .orderBy("createdAt", Direction.DESCENDING)
            .snapshots
    )

    /** Pending requests of one store, oldest first, a page at a time. */
    fun pendingCorrections(storeId: String, limit: Int): Flow<List<CorrectionRequest>> = CorrectionRequestsFlow(
        db.collection("correctionRequests")
            .where {
                // Both conditions must hold, so the live snapshot drops a request as soon as its
                // status stops being pending.
                all(
                    equalTo("status", CorrectionRequestsStatusEqualTo("pending", this)),
                    equalTo("storeId", CorrectionRequestsStoreEqualTo(storeId, this)),
                )
            }
            .orderBy("createdAt")
            .limit(limit)
            .snapshots,
        this,
    )

    internal suspend fun reviewCorrection(id: String, decision: String, reason: String) {
        StaffBackend.httpsCallable("reviewCorrection")(ReviewRequest(id, decision, reason))
    }

    // Employees

    fun staffDirectory(): Flow<List<EmployeeDoc>> = StaffDirectoryFlow(
        db.collection("employees").where { equalTo("active", StaffEqualToValue(true, this)) }.snapshots,
        this,
    )

    /**
     * Every employee document, active or not, unlike staffDirectory, which keeps only active ones.
     */
    fun employeeAccounts(): Flow<List<EmployeeDoc>> =
        EmployeeAccountsMappedFlow(db.collection("employees").snapshots, this)

    suspend fun createEmployee(request: CreateEmployeeRequest): EmployeeCreateResult =
        StaffBackend.httpsCallable("createEmployee")(request).data()

    suspend fun updateEmployeeAccess(request: EmployeeAccessRequest) {
        StaffBackend.httpsCallable("updateEmployeeAccess")(request)
    }

    /**
     * Deactivate and reactivate send the same UserIdRequest; only the callable name differs.
     */
    suspend fun deactivateEmployee(uid: String) {
        StaffBackend.httpsCallable("deactivateEmployee")(UserIdRequest(uid))
    }

    suspend fun reactivateEmployee(uid: String) {
        StaffBackend.httpsCallable("reactivateEmployee")(UserIdRequest(uid))
    }

    /**
     * The reply must decode as PasswordResetResult, but the decoded value is dropped.
     */
    suspend fun resetEmployeePassword(uid: String, newPassword: String) {
        StaffBackend.httpsCallable("resetEmployeePassword")(PasswordResetRequest(uid, newPassword))
            .data<PasswordResetResult>()
    }

    // Team chat on the database

    fun rooms(uid: String): Flow<List<Room>> = RoomsFlow(
        db.collection("rooms").where { arrayContains("memberIds", RoomsContainsValue(uid, this)) }.snapshots,
        this,
    )

    /**
     * The shared newest-first query behind messages, olderMessages and markRoomRead, so all three
     * see the same order.
     */
    private fun messagePage(roomId: String) =
        db.collection("rooms").document(roomId).collection("messages")
            .orderBy("createdAt", Direction.DESCENDING)

    /**
     * A live view of the newest 60 messages.
     */
    fun messages(roomId: String): Flow<MessagePage> = MessagesMappedFlow(messagePage(roomId).limit(60).snapshots)

    suspend fun olderMessages(roomId: String, before: DocumentSnapshot, limit: Int = 60): MessagePage {
        // Runs one get after the before cursor and keeps the page that MessagesCollector builds.
        // Because the order is newest first, startAfter gives the next older messages.
        var page = MessagePage()
        MessagesCollector { page = it }.emit(messagePage(roomId).startAfter(before).limit(limit).get())
        return page
    }

    /** The client id names the message document, so a retried send writes the same message. */
    suspend fun sendMessage(roomId: String, text: String, clientId: String) {
        // With no signed-in user, nothing is written.
        val uid = currentUid ?: throw IllegalStateException("Not signed in")
        val room = db.collection("rooms").document(roomId)
        room.collection("messages").document(clientId)
            .set(ChatMessageDoc(senderId = uid, text = text, clientCreatedAtMs = nowEpochMillis()))
        // The room summary is written separately, after the message and with its own clock
        // reading, so lastMessageAtMs can differ slightly from clientCreatedAtMs.
        room.update(
            "lastMessagePreview" to text,
            "lastMessageAtMs" to nowEpochMillis(),
            "lastSenderId" to uid,
        )
    }

    suspend fun markRoomRead(roomId: String) {
        // A signed-out caller returns quietly here, where sendMessage would throw.
        val uid = currentUid ?: return
        val room = db.collection("rooms").document(roomId)
        // Because the cursor is written with ServerTimestamp, lastReadAt records the server's
        // time, not the device's.
        room.collection("reads").document(uid).set(ReadCursor(Timestamp.ServerTimestamp))
        // The reader joins readBy of the newest page, which is what the sender sees as "Read".
        messagePage(roomId).limit(60).get().documents
            .filter { it.data(ChatMessageDoc.serializer()).let { doc -> doc.senderId != uid && uid !in doc.readBy } }
            .forEach { it.reference.update("readBy" to FieldValue.arrayUnion(uid)) }
    }

    suspend fun openDirectRoom(self: EmployeeDoc, person: EmployeeDoc): Room {
        // The room id comes from the openDirectRoom callable. The Room returned is built locally,
        // with both uids as members and the other person's name, and is not read back from the
        // database.
        val roomId = StaffBackend.httpsCallable("openDirectRoom")(DirectRoomRequest(person.uid))
            .data<RoomResult>().roomId
        return Room(roomId, RoomDoc(kind = "direct", name = person.displayName, memberIds = listOf(self.uid, person.uid)))
    }
}

/**
 * Suspends until the Task completes, then resumes with its result, or with its exception, or with
 * a generic one when the task gives none.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        if (task.isSuccessful) continuation.resume(task.result)
        else continuation.resumeWithException(task.exception ?: IllegalStateException("Task failed"))
    }
}
