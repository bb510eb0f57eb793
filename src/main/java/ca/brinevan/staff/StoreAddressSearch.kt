/*
 * Runs one address lookup capped at 20 seconds and writes its candidates, error text and searching
 * flag into shared state only while its version still matches lookupVersion.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private suspend fun runAddressSearch(
    version: Int,
    query: String,
    lookupVersion: MutableState<Int>,
    candidates: MutableState<List<AddressCandidate>>,
    error: MutableState<String>,
    searching: MutableState<Boolean>,
) {
    // Only the most recent lookup may update the UI state.
    try {
        val result = withTimeout(20_000L) { findAddress(query) }
        if (version == lookupVersion.value) {
            candidates.value = result
            // An empty result is still stored, clearing earlier candidates, before the hint is
            // set.
            if (candidates.value.isEmpty()) {
                error.value = "No address found. Include the street number, city, postal " +
                    "code and country, then retry."
            }
        }
    } catch (timeout: TimeoutCancellationException) {
        if (version == lookupVersion.value) {
            error.value = "Address search timed out. Check your connection and try again."
        }
    } catch (exception: CancellationException) {
        // Rethrows any other cancellation so the coroutine stops instead of showing an error; the
        // timeout catch must stay above this one because it is a subtype.
        throw exception
    } catch (exception: Exception) {
        if (version == lookupVersion.value) {
            error.value = exception.message ?: "Address search failed. Please try again."
        }
    } finally {
        if (version == lookupVersion.value) searching.value = false
    }
}
