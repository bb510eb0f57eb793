/*
 * Submits a time correction from form state, storing it under storageKey before sending so a
 * failed attempt can be retried with the same request. pending holds the correction being sent,
 * and a retry reuses it instead of the current field values. A rejection drops the stored request
 * and shows the repository's message. Any other failure keeps it and shows a retry message. saving
 * is reset in every case.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

suspend fun submitCorrection(
    storageKey: String,
    pending: MutableState<PendingCorrection?>,
    storeId: MutableState<String>,
    type: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    reason: MutableState<String>,
    repo: StaffRepository,
    problem: MutableState<String>,
    saving: MutableState<Boolean>,
    onClose: () -> Unit
) {
    try {
        // The request is stored before sending, so a retry reuses the same request id.
        val correction = pending.value ?: PendingCorrection(newClientId(), storeId.value, type.value, date.value, time.value, reason.value.trim())
        // The copy is written before the request is sent, so a timeout or network failure still
        // leaves it available for the retry.
        writePendingPunch(storageKey, Json.encodeToString(PendingCorrection.serializer(), correction))
        // The call is cut off after 25 seconds; the timeout exception is caught by the generic
        // Exception branch, which keeps the request.
        pending.value = correction; withTimeout(25_000) { requestCorrectionAttempt(repo, correction) }
        writePendingPunch(storageKey, null)
        pending.value = null; onClose()
    } catch (rejected: CorrectionRejected) {
        // A rejection is final, so the stored request is dropped and its id is not reused.
        try { writePendingPunch(storageKey, null); pending.value = null; problem.value = rejected.message.orEmpty() }
        catch (e: Exception) { problem.value = "The saved request could not be cleared on this phone. Close and try again." }
    } catch (e: Exception) { problem.value = "Your request is not confirmed yet. Check your connection, then retry. The same request will be used." }
    finally { saving.value = false }
}
