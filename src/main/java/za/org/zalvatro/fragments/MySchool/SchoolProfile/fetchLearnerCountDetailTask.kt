/*
 * Must run off the UI thread, because the Fuel call blocks until the response is parsed. Only the
 * bind is posted to the UI thread.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.service.SchoolService

/**
 * Loads the school's learner percentages by gender into schoolInstance.learnerBYGender, then
 * binds the page.
 */
class fetchLearnerCountDetailTask(
    val fragment: GeneralInfoFragment,
    val schoolId: Int,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        val (_, _, result) = SchoolService().getLearnerCount(schoolId).responseObject<List<AgeGroupCount>>()
        when (result) {
            is Result.Success -> {
                // fetchSchoolsByIdTask copies this value onto the newly fetched school, so the two
                // tasks may finish in either order.
                DataManager.schoolInstance.learnerBYGender = result.get()
                fragment.activity?.runOnUiThread { fragment.bind() }
            }
            is Result.Failure -> showAPIError(fragment.activity, result.getException())
        }
        // The loader closes after both success and failure.
        this.progressDialog?.dismiss()
    }
}
