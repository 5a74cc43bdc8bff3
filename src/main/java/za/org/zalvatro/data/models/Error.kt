package za.org.zalvatro.data.models

/**
 * An error body, {"error": "..."}; a body without "error" gives "".
 */
class Error(val error: String = "")
