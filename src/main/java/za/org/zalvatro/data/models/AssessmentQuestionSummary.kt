/*
 * One question's total percentage, keyed by question id with its name.
 */
package za.org.zalvatro.data.models

data class AssessmentQuestionSummary(
    var question_id: Int = 0,
    var question_name: String = "",
    var total_percentage: Int = 0
)
