package za.org.zalvatro.data.models

/**
 * Represents a ZalvaTro user.
 */
data class User(
    val id: Int,
    val name: String,
    val roles: List<UserRole> = emptyList(),
    val school_staff: Staff? = null,
    val email: String,
    val email_verified_at: Any,
    val created_at: String,
    val updated_at: String,
    val approved_date: String?
)
