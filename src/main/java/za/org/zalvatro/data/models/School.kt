package za.org.zalvatro.data.models

/**
 * id and name come first, so School(id, name) builds a school with just those two set.
 */
data class School(
    var id: Int? = null,
    var name: String? = null,
    var franchisee_id: Int? = null,
    var ecd_code: String? = null,
    var schoolAddress: String? = null,
    var school_commencement_date: String? = null,
    var ecd_start_date: String? = null,
    var school_status: String? = null,
    var capacity: Int? = null,
    var number_of_classrooms: String? = null,
    var learnerBYGender: List<AgeGroupCount>? = null,
    var business_mentor_name: String? = null,
    var business_mentor_phone_number: String? = null,
    var business_mentor_email: String? = null,
    var education_mentor_name: String? = null,
    var education_mentor_phone_number: String? = null,
    var education_mentor_email: String? = null,
    var is_learner_attendance: Int? = null,
    var is_learner_payment: Int? = null,
    var is_learner_assessment: Int? = null,
    var is_caregiver_access: Int? = null,
    var city_id: Int? = null,
    var region_id: Int? = null,
    var contract_end_date: String? = null,
    var operating_days: String? = null,
    var grow_id: String? = null
)
