package za.org.zalvatro.common.android

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView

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
