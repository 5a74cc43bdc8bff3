package za.org.zalvatro.activity

import android.content.DialogInterface

/**
 * A "No" button: it only closes the dialog.
 */
object NegativeDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
