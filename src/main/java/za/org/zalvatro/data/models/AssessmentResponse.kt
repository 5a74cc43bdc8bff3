/*
 * One learner's answer to one assessment question, parcelable for Android components and filled
 * from JSON by Gson.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Gson maps the JSON keys development_area and response_comment onto development_area_name and
 * comment. Because every parameter has a default, fields missing from the JSON keep 0, empty or
 * null.
 */
@Parcelize data class AssessmentResponse(
    var development_area_id: Int = 0,
    @SerializedName(value = "development_area")
    var development_area_name: String = "",
    var learner_id: String? = null,
    var school_id: String? = null,
    var staff_id: String? = null,
    var question_id: Int = 0,
    var question_text: String = "",
    var response: String = "",
    @SerializedName(value = "response_comment")
    var comment: String = "",
    var marks: Int = 0,
    var created_at: String? = null,
    var answer_type: String = ""
) : Parcelable
