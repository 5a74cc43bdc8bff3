/*
 * Holds the signed-in session as one process-wide singleton; loggedIn() depends only on a
 * non-empty token, and reset() returns every field to its starting default, which makes loggedIn()
 * false again.
 */
package za.org.zalvatro.common

object CurrentUser {
    var id: Int = 0
    var token: String = ""
    var emailAddress: String = ""
    var user_password: String = ""
    var name: String = ""
    var role: Role = Role.OTHER
    var role_id: String = ""
    var nest_logged_in: Int = 0
    var approved_date: String = ""

    fun loggedIn(): Boolean {
        return token.isNotEmpty();
    }

    fun reset() {
        id = 0
        token = ""
        emailAddress = ""
        user_password = ""
        name = ""
        role = Role.OTHER
        role_id = ""
        nest_logged_in = 0
        approved_date = ""
    }
}
