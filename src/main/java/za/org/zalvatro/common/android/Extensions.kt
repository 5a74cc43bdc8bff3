package za.org.zalvatro.common.android

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import za.org.zalvatro.common.APP_DATE_FORMAT

/**
 * Shows a loading dialog and returns it. Dialog.dismiss() may be called from a worker thread: it
 * posts itself to the dialog's own thread.
 */
fun Context.showloader(): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(ProgressBar(this))
    dialog.setCancelable(false)
    dialog.show()
    return dialog
}

/**
 * Runs validator on the text; on failure the field shows message as its error.
 */
fun EditText.validate(message: String, validator: (String) -> Boolean): Boolean {
    val result = validator(text.toString())
    if (!result) {
        error = message
    }
    return result
}

/**
 * A date picker (not shown) that writes the picked date into this view as APP_DATE_FORMAT,
 * e.g. "05-Mar-2024". It opens on today.
 */
fun TextView.datepicker(context: Context): DatePickerDialog {
    val calendar = Calendar.getInstance()
    return DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        calendar.set(year, month, dayOfMonth)
        text = SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).format(calendar.time)
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
}

fun Context.isNotConnected(): Boolean = !isConnected(this)

fun Activity.showOfflineConfirmation() {
    runOnUiThread {
        AlertDialog.Builder(this)
            .setMessage("Your connection status appears to be offline. Please check your internet connection and try again.")
            .setPositiveButton("OK", null)
            .show()
    }
}

fun Activity.showOnlineOnlyConfirmation() {
    runOnUiThread {
        AlertDialog.Builder(this)
            .setMessage("This page works online only. Your connection status appears to be offline.")
            .setPositiveButton("OK", null)
            .show()
    }
}

/**
 * May be called from a worker thread: the toast is posted to the UI thread.
 */
fun Fragment.showToastMessage(message: String) {
    activity?.let { activity ->
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }
}
