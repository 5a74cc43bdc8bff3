package za.org.zalvatro.common

// The plain forms of toSafeString and toInt sit in this file, apart from the extension forms in
// Extensions.kt, because each pair has the same JVM signature.

fun toSafeString(value: Any?): String = value?.toString() ?: ""

fun toInt(value: Boolean): Int = if (value) 1 else 0

/**
 * The address must match Android's EMAIL_ADDRESS pattern.
 */
fun validateEmail(text: String): Boolean = android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches()

/**
 * Drops ch from both ends of text.
 */
fun trimChars(text: String, ch: Char): String = text.trim(ch)
