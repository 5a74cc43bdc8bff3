package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * answer_type is "right_left", "yes_no" or "input" for competencies questions.
 */
@Parcelize
data class AssessmentQuestion(
    var age_group_id: Int? = null,
    var development_area_id: Int = 0,
    var development_area_name: String = "",
    var question_id: Int = 0,
    var question_text: String = "",
    var answer_type: String = ""
) : Parcelable
