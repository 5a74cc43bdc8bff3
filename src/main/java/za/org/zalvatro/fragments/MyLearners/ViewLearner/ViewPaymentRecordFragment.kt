/*
 * Payment record page. onViewCreated shows a loader and, on a worker thread, asks the learner
 * repository for the current learner's records. A null result shows the offline prompt; otherwise
 * one row per record is inflated into a LinearLayout on the UI thread.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

/**
 * The payment records of DataManager.learnerInstance.id, one date/amount row each.
 */
class ViewPaymentRecordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_payment_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener { activity?.onBackPressed() }

        val schoolId = DataManager.schoolInstance.id!!
        // The learner comes from DataManager.learnerInstance, which is set when the profile page
        // loaded it; !! throws if its id is null.
        val learnerId = DataManager.learnerInstance.id!!
        val dialog = activity?.showloader()
        thread {
            DataFacade(activity).learnerRepository.getLearnerPaymentRecords(schoolId, learnerId) { result ->
                if (result == null) {
                    activity?.showOfflineConfirmation()
                } else {
                    // Rows are added through runOnUiThread so the views are only touched on the UI
                    // thread.
                    activity?.runOnUiThread {
                        val list = requireView().findViewById<LinearLayout>(R.id.ll_payment_records)
                        for (record in result.payment_records.filter { it.amount_paid != null }) {
                            val row = layoutInflater.inflate(R.layout.payment_record_row, list, false)
                            row.findViewById<TextView>(R.id.tv_received_on_date).text = record.received_on_date
                            // Amounts get an R prefix, so an amount_paid of 250 shows as R250.
                            row.findViewById<TextView>(R.id.tv_amount_paid).text = "R${record.amount_paid}"
                            list.addView(row)
                        }
                    }
                }
            }
            // The loader closes on the worker thread once getLearnerPaymentRecords returns,
            // whatever the result.
            dialog?.dismiss()
        }
    }
}
