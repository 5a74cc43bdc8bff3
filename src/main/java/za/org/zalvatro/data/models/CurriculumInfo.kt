package za.org.zalvatro.data.models

/**
 * One curriculum week of a school; id is the curriculum id that MyCurriculumStep3 takes.
 */
data class CurriculumInfo(
    var id: String? = null,
    var term: String? = null,
    var week: String? = null,
    var subject: String? = null,
    var age_group_id: Int? = null,
    var is_complete: Int = 0
)
