/*
 * Attendance record whose course_name Gson fills from the JSON key "name".
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class StaffEventInfo (var attendance_date: String? = null, var present: String? = null, @SerializedName("name") var course_name: String)
