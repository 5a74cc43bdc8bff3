/*
 * Records a staff member's attempted and total question counts; @Parcelize generates the
 * Parcelable code from the constructor properties.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class StaffAssessment (var staff_id: String? = null, var staff_name: String = "", var total_attempted: Int = 0, var total_questions: Int = 0, var created_at: String? = ""): Parcelable
