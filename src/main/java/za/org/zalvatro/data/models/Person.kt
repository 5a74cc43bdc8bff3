package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * race_type_id and country_of_birth_id have no defaults, so Kotlin callers must pass both;
 * person_address is read from the JSON key "address".
 */
data class Person(
    var id: Int? = null,
    var first_name : String? = null,
    var last_name : String? = null,
    var preferred_name : String? = null,
    var email : String? = null,
    var date_of_birth : String? = null,
    var gender : String? = null,
    var contact_no : String? = null,
    var alternative_number : String? = null,
    var country_of_birth : String? = null,
    var race_type_id  : Int,
    var country_of_birth_id : Int,
    var race : String? = null,
    var city: City? = null,
    @SerializedName("address")
    var person_address: Address? = null,
    var region_id : String? = null,
)
