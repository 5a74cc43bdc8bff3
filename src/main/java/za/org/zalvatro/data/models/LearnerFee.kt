/*
 * Holds one learner's fee record for Gson mapping, where the JSON keys "fee" and "age_group" fill
 * enrolled_fees and age_group_info.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

/**
 * The flags are stored as Ints, defaulting to active (1), not temporary (0) and not special (0).
 */
data class LearnerFee(
    var id: String? = null,
    var first_name: String = "",
    var last_name: String = "",
    @SerializedName("fee")
    var enrolled_fees: Int = 0,
    var is_active: Int = 1,
    var is_temporary: Int = 0,
    var is_special: Int = 0,
    @SerializedName("age_group")
    var age_group_info: AgeGroupInfo? = null,
    var age_group_id: Int? = null,
    var effective_fee_date : String = "",
    var fee_due: Int = 0,
    var fee_indicator: Int = 0
)
