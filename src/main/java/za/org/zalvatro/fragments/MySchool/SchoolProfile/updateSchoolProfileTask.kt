/*
 * Blocks on the Fuel request, so it must run off the UI thread. The response body is ignored; only
 * success or failure matters.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.service.SchoolService

/**
 * Sends the edited schoolInstance to the server, then shows the page's success dialog.
 */
class updateSchoolProfileTask(
    val fragment: GeneralInfoFragment,
    val schoolId: Int,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        val (_, _, result) = SchoolService().updateSchool(schoolId, DataManager.schoolInstance).responseString()
        // The loader closes before either the success dialog or the API error is shown.
        this.progressDialog?.dismiss()
        when (result) {
            is Result.Success -> fragment.activity?.runOnUiThread { fragment.showSuccessDialog() }
            is Result.Failure -> showAPIError(fragment.activity, result.getException())
        }
    }
}
