package ca.brinevan.staff

/** Location cannot be read: permission missing or location services off. The message tells the user what to do. */
class LocationAccessException(message: String) : Exception(message)
