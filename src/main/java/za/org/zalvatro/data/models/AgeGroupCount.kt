package za.org.zalvatro.data.models

/**
 * One entry of School.learnerBYGender, e.g. gender "Male" with gender_percent 55.
 */
class AgeGroupCount(var gender: String? = null, var gender_percent: Int = 0)
