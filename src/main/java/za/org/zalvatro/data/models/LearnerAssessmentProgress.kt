/*
 * One age group's learner progress, passed in a Bundle as "assessment_progress";
 * FetchAssessmentProgressLambda leaves class_id null.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class LearnerAssessmentProgress(
    var age_group_id: Int? = null,
    var class_id: String? = null,
    var learners_filtered: List<LearnerAssessment>? = null
) : Parcelable
