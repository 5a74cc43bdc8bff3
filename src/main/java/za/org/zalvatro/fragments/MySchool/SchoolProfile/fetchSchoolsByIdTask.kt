package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.widget.Toast
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.Utils
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.School
import za.org.zalvatro.service.SchoolService

/**
 * Loads the school as the server holds it into DataManager.schoolInstance, then binds the page.
 */
class fetchSchoolsByIdTask(
    val fragment: GeneralInfoFragment,
    val schoolId: Int,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        val (_, _, result) = SchoolService().getSchool(schoolId).responseObject<School>()
        when (result) {
            is Result.Success -> {
                val school = result.get()
                // The learner count is loaded by its own task, which may have finished first.
                school.learnerBYGender = school.learnerBYGender ?: DataManager.schoolInstance.learnerBYGender
                DataManager.schoolInstance = school
                fragment.activity?.runOnUiThread { fragment.bind() }
            }
            is Result.Failure -> showError(fragment, result.getException().response.body().asString("application/json"))
        }
        this.progressDialog?.dismiss()
    }
}

/**
 * Toasts each message of a failed call's body on the UI thread.
 */
internal fun showError(fragment: GeneralInfoFragment, body: String) {
    fragment.activity?.runOnUiThread {
        for (msg in Utils.handleAPIError(body)) {
            Toast.makeText(fragment.activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
