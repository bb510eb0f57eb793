package ca.brinevan.staff

/**
 * Opens a handle to a backend operation by name. The name must be a letter followed by one or more letters or
 * digits.
 */
object StaffBackend {
    fun httpsCallable(name: String): StaffCallable {
        // Names need at least two characters: "a" fails, "shifts2" passes.
        require(Regex("[A-Za-z][A-Za-z0-9]+").matches(name))
        return StaffCallable(name)
    }
}
