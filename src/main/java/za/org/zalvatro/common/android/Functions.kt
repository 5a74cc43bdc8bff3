package za.org.zalvatro.common.android

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.isSuccessful

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString

// The plain forms of showloader, validate and datepicker sit in this file, apart from the
// extension forms in Extensions.kt, because each pair has the same JVM signature.

fun showloader(context: Context): Dialog = context.showloader()

fun validate(editText: EditText, message: String, validator: (String) -> Boolean): Boolean =
    editText.validate(message, validator)

fun datepicker(view: TextView, context: Context): DatePickerDialog = view.datepicker(context)

fun isConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * Shows each message of a failed request as a long toast.
 */
fun showAPIError(context: Context?, ex: FuelError) {
    // The raw error goes to standard output before the user-facing messages are built.
    println(ex)
    // Use the error message when the HTTP call itself succeeded, otherwise the response body
    val message = if (ex.response.isSuccessful) ex.message.toSafeString() else ex.response.body().asString("application/json")
    // Utils.handleAPIError turns the text into a list of messages, and each one becomes its
    // own long toast, so an empty list shows nothing.
    val messages = Utils.handleAPIError(message)
    (context as Activity).runOnUiThread {
        messages.forEach { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
