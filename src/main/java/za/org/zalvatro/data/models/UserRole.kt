/*
 * Holds only a role name, which defaults to null, so UserRole() is allowed.
 */
package za.org.zalvatro.data.models

data class UserRole(val name: String? = null)
