/*
 * One learner's progress, counted by FetchAssessmentProgressLambda; parcelable so it can travel
 * inside LearnerAssessmentProgress.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LearnerAssessment(
    var learner_id: String? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var total_attempted: Int = 0,
    var total_questions: Int = 0
) : Parcelable
