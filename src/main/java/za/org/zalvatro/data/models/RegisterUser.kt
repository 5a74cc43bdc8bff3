/*
 * Carries registration form values as nullable fields; only email, cell number and gender can
 * change after construction.
 */
package za.org.zalvatro.data.models

data class RegisterUser(
    val schoolname: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    var email_address: String? = null,
    val user_password: String? = null,
    var cell_number: String? = null,
    var gender: String? = "Female",
    val birthdate: String? = null,
    val id_number: String? = null,
    val address: String? = null,
    val city_id: Int? = 0,
    val region_id: Int? = 0
)
