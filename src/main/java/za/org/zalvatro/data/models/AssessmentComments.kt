/*
 * Non-parcelable holder for comments about a learner, tagged by staff, franchisee and age group.
 */
package za.org.zalvatro.data.models

data class AssessmentComments(
    var id : Int? = null,
    var staff_id: String? = null,
    var learner_id: String? = null,
    var franchisee_id: String? = null,
    var comments: String? = null,
    var age_group_id: Int? = null
)
