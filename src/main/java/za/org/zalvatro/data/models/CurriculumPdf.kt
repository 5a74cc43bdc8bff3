package za.org.zalvatro.data.models

/**
 * data is the URL of a curriculum resource.
 */
data class CurriculumPdf(val data: String? = null)
