package ca.brinevan.staff

fun validEmployeeInitialPassword(value: String): Boolean {
    // Allows 8 to 128 characters, and rejects strings made only of whitespace.
    return value.length in 8..128 && value.isNotBlank()
}
