/*
 * Copies the store with trimmed form fields, radius and coordinates, saves it, then closes the
 * form; a failure shows its message, and busy is cleared either way.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

private suspend fun saveStoreEdit(
    repo: StaffRepository,
    metres: Double?,
    original: StoreDoc,
    lat: Double?,
    lon: Double?,
    onClose: () -> Unit,
    name: MutableState<String>,
    address: MutableState<String>,
    timezone: MutableState<String>,
    opening: MutableState<String>,
    closing: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // metres must be non-null here: !! throws otherwise, and the catch below turns that into
        // an error message.
        val updated = original.copy(
            name = name.value.trim(),
            radiusMeters = metres!!,
            timezone = timezone.value.trim(),
            address = address.value.trim(),
            latitude = lat,
            longitude = lon,
            openingTime = opening.value,
            closingTime = closing.value,
        )
        repo.saveStore(updated)
        onClose()
    } catch (e: Exception) {
        error.value = e.message ?: "Could not save location"
    } finally {
        busy.value = false
    }
}
