/*
 * Runs on the worker thread that ViewLearnerStep3Fragment starts. It asks the learner repository
 * for one learner, hands the result to FetchLearnerResultCallback, then closes the loader.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import za.org.zalvatro.data.DataFacade

class FetchLearnerLambda(
    val fragment: ViewLearnerStep3Fragment,
    val schoolId: Int,
    val learnerId: String,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        DataFacade(fragment.activity).learnerRepository.getLearner(
            schoolId, learnerId, FetchLearnerResultCallback(this)
        )

        // Dismissed once getLearner returns.
        this.progressDialog?.dismiss()
    }

}
