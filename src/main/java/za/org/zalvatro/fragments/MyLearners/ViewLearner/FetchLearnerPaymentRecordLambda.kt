package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.app.Dialog
import kotlin.jvm.internal.Ref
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
        // This holder is filled by PaymentRecordCallback with the last payment date or "No
        // Payments".
        val paymentString = Ref.ObjectRef<String>()
        paymentString.element = ""
        fetchLearnerPaymentRepository.getLearnerPaymentRecords(
            schoolId, learnerId, PaymentRecordCallback(this, paymentString)
        )

        // Dismissed once getLearnerPaymentRecords returns.
        this.progressDialog?.dismiss()
    }

}
