/*
 * Converts dates between the app display pattern and the system pattern, builds strings for the
 * current time, and turns an API error body into a list of messages.
 */
package za.org.zalvatro.common

import com.google.gson.Gson
import za.org.zalvatro.data.models.Error
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    /**
     * Both patterns use the device default locale; an empty input is returned unchanged, and
     * unparseable text makes SimpleDateFormat.parse throw ParseException.
     */
    fun formatDate(strDate: String, inFormat: String, outFormat: String): String {
        if (strDate.isNullOrEmpty())
            return strDate

        val date = SimpleDateFormat(inFormat).parse(strDate) ?: throw NullPointerException()
        return SimpleDateFormat(outFormat).format(date)
    }

    fun formatAppDate(strDate: String): String {
        if (strDate.isNullOrEmpty())
            return strDate

        // Locale.ENGLISH keeps month abbreviations in English whatever the device language, so the
        // output matches what formatSysDate can parse back.
        val date = SimpleDateFormat(SYS_DATE_FORMAT, Locale.ENGLISH).parse(strDate) ?: throw NullPointerException()
        return SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).format(date)
    }

    fun formatSysDate(strDate: String): String {
        if (strDate.isNullOrEmpty())
            return strDate

        val list = strDate.split("-")
        // If the first dash-separated piece is longer than two characters, the year already leads
        // and the string is returned unchanged; day-first input has a two-digit first piece and is
        // converted.
        if (list[0].length > 2)
            return strDate

        val date = SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).parse(strDate) ?: throw NullPointerException()
        return SimpleDateFormat(SYS_DATE_FORMAT, Locale.ENGLISH).format(date)
    }

    fun today(): String {
        val pattern = APP_DATE_FORMAT
        val sdf = SimpleDateFormat(pattern, Locale.ENGLISH)
        return sdf.format(Date())
    }

    /**
     * Returns the whole current date in SYS_DATE_FORMAT, not only the year.
     */
    fun year(): String {
        val pattern = SYS_DATE_FORMAT
        val sdf = SimpleDateFormat(pattern, Locale.ENGLISH)
        return sdf.format(Date())
    }

    fun now(): String {
        val pattern = "dd-MMM-yyyy hh:mm a"
        val sdf = SimpleDateFormat(pattern, Locale.ENGLISH)
        return sdf.format(Date())
    }

    fun handleAPIError(body: String): MutableList<String> {
        val errorList = mutableListOf<String>()
        // A braced body is read as an Error. If its error text is itself a JSON object, each key
        // must map to an array, and that array's messages are joined by newlines into one entry.
        // Otherwise the error text is the only entry.
        if (body.isNotEmpty()) {
            if (body.startsWith("{") && body.endsWith("}")) {
                val errorObj = Gson().fromJson(body, Error::class.java)
                if (errorObj.error.startsWith("{") && errorObj.error.endsWith("}")) {
                    val errors = JSONObject(errorObj.error)
                    val errs = errors.keys()
                    while (errs.hasNext()) {
                        val key = errs.next()
                        val value = errors.getJSONArray(key)
                        errorList.add(value.join("\n"))
                    }
                } else {
                    errorList.add(errorObj.error)
                }

            } else {
                // For non-JSON bodies, the literal (empty) maps to the generic message; any other
                // body keeps at most its first five lines.
                if (body == "(empty)")
                    errorList.add(API_ERROR_WHEN_MESSAGE_EMPTY)
                else
                    errorList.add(body.split('\n').take(5).joinToString("\n"))
            }
        } else {
            errorList.add(API_ERROR_WHEN_MESSAGE_EMPTY)
        }
        return errorList
    }
}
