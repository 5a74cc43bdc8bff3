package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills enrolled_fees from the JSON key "fee" and age_group_info from "age_group", as in
 * LearnerFee. The dates are kept as non-null text ("yyyy-MM-dd" from the server) because callers
 * pass them straight to Utils.formatAppDate.
 */
data class Learner(
    var id: String? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var is_temporary: Int = 0,
    var is_active: Int = 1,
    var is_graduated: Int = 0,
    var is_dormant: Int = 0,
    var age_group_id: Int? = null,
    var class_id: String? = null,
    var date_of_birth: String = "",
    var enrolled_at: String = "",
    var started_on: String = "",
    var effective_fee_date: String = "",
    var fee_due: Int = 0,
    var fee_indicator: Int = 0,
    @SerializedName("fee")
    var enrolled_fees: Int = 0,
    @SerializedName("age_group")
    var age_group_info: AgeGroupInfo? = null,
    var class_info: ClassInfo? = null,
    var caregivers: List<Caregiver> = emptyList(),
    var school: School? = null,
    var school_id: Int? = null,
    var myschool_name: String? = null,
    var city: City? = null,
    var city_id: Int? = null,
    var province: Province? = null,
    var province_id: Int? = null
)
