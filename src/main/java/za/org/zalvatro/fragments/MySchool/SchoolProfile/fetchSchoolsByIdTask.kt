package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.android.showAPIError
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
            is Result.Failure -> showAPIError(fragment.activity, result.getException())
        }
        this.progressDialog?.dismiss()
    }
}
