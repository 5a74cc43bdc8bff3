/*
 * Archived assessment record, parcelable so it can travel between Android components.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ArchiveInfo(
        var id: Int? = null,
        var assessment_id: Int? = null,
        var age_group_id: Int? = null,
        var archive_date : String = "") : Parcelable {
        /**
         * Only the archive date is shown wherever this object is rendered as text, or an empty
         * string by default.
         */
        override fun toString(): String {
                return archive_date
        }
}
