/*
 * Links a development area to a template type; @Parcelize generates its Parcelable code.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AssessmentArea(
    var development_area_id: Int = 0,
    var development_area_name: String? = null,
    var template_type_id: Int = 0,
    var template_name: String? = null
) : Parcelable
