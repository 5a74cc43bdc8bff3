/*
 * Runs as a no-argument function: it fetches a learner's payment records for the given school
 * through the learner repository, hands them to PaymentRecordCallback, then dismisses the optional
 * progress dialog.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import za.org.zalvatro.data.DataFacade

class FetchLearnerPaymentRecordLambda(
    val fragment: ViewLearnerStep3Fragment,
    val schoolId: Int,
    val learnerId: String,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        val fetchLearnerPaymentRepository =
            DataFacade(fragment.activity).learnerRepository
        fetchLearnerPaymentRepository.getLearnerPaymentRecords(
            schoolId, learnerId, PaymentRecordCallback(this)
        )

        this.progressDialog?.dismiss()
    }

}
