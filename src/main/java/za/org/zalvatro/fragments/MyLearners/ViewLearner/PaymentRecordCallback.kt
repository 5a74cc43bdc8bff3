/*
 * Handles the loaded payment summary. On null it shows the offline confirmation. Otherwise it
 * stores the result as DataManager.learnerPaymentInstance and rebuilds the fragment's
 * paymentrecords list. Then, on the UI thread, it writes the last payment date into the
 * total_payment view and colours it by the amount due.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.widget.TextView
import androidx.core.content.ContextCompat
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerPaymentRecord

class PaymentRecordCallback(
    private val parent: FetchLearnerPaymentRecordLambda
) : (LearnerPaymentRecord?) -> Unit {

    override fun invoke(result: LearnerPaymentRecord?) {
        if (result == null) {
            // problem loading the payment records
            this.parent.fragment.activity?.showOfflineConfirmation()
            return
        }
        // The fragment's list is emptied first so a repeated load does not append duplicates; only
        // records with a non-null amount_paid are kept.
        this.parent.fragment.paymentrecords.clear()
        DataManager.learnerPaymentInstance = result
        for(records in DataManager.learnerPaymentInstance.payment_records) {
            if (records.amount_paid != null) {
                this.parent.fragment.paymentrecords.add(records)
            }
        }
        // Captured before the UI block, so that block works from the size of the filtered list.
        val count = this.parent.fragment.paymentrecords.size

        this.parent.fragment.activity?.runOnUiThread {
            // The last payment date, or "No Payments".
            val paymentString: String
            if (count > 0) {
                // The last kept record in list order supplies the date; a null received_on_date
                // throws at the !! below.
                val received_on_date = this.parent.fragment.paymentrecords.get(count-1).received_on_date
                paymentString = received_on_date!!
                // For example, an amount due of 0 shows the date in green, while 150 shows it in
                // red.
                if (DataManager.learnerPaymentInstance.amount_due.toInt() <= 0) {
                    this.parent.fragment.requireView().findViewById<TextView>(R.id.total_payment).setTextColor(
                        ContextCompat.getColor(this.parent.fragment.activity!!, R.color.green_dark))
                } else {
                    this.parent.fragment.requireView().findViewById<TextView>(R.id.total_payment).setTextColor(
                        ContextCompat.getColor(this.parent.fragment.activity!!, R.color.red_color))
                }
            } else {
                paymentString = "No Payments"
                this.parent.fragment.requireView().findViewById<TextView>(R.id.total_payment).setTextColor(
                    ContextCompat.getColor(
                        this.parent.fragment.activity!!,
                        R.color.red_color
                    )
                )
            }
            // Both flavor names are upper-cased so the match ignores case. For LION with
            // is_learner_payment equal to 0, the text is blanked while the colour set above stays.
            if (BuildConfig.FLAVOR.toUpperCase() == BuildFlavor.LION.toString().toUpperCase() && DataManager.schoolInstance.is_learner_payment == 0) {
                this.parent.fragment.requireView().findViewById<TextView>(R.id.total_payment).text = ""
            } else {
                this.parent.fragment.requireView().findViewById<TextView>(R.id.total_payment).text =
                    paymentString
            }

        }
    }
}
