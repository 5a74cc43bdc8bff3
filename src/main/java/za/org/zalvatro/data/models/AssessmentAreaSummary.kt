/*
 * A development area's total percentage, named and keyed by area id.
 */
package za.org.zalvatro.data.models

data class AssessmentAreaSummary(
    var development_area_id: Int = 0,
    var development_area_name: String = "",
    var total_percentage: Int = 0
)
