package za.org.zalvatro.data.models

/**
 * A teacher's shared assessment: the type is the template code (AssessmentType.apply()), teacher_id
 * the assessed staff member and shared_by the sharing user's staff id.
 */
data class SharedAssessmentResponse(
    var id: Int? = null,
    var assessment_type_id: Int = 0,
    var teacher_id: String? = null,
    var shared_by: String? = null,
    var shared_at: String? = null
)
