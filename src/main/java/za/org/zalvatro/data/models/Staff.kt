/*
 * A staff member; HomeFragment builds one from the signed-in user's name.
 */
package za.org.zalvatro.data.models

data class Staff(
    var id: String? = null,
    var school_id: Int? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var country_of_birth: Country? = null
)
