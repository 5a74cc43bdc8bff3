package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.view.View

/**
 * Close on the general information success dialog.
 */
class successDialogListener(val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
