/*
 * Learner profile page. onViewCreated starts two worker threads: one loads the learner and the
 * other loads its payment records into paymentrecords. The buttons lead to the archive,
 * communication and payment record pages, and databind shows DataManager.learnerInstance.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.PaymentRecordItem

/**
 * One learner ("learner_id"): details, payment status, and the way to past assessments, parent
 * communication and the payment record.
 */
class ViewLearnerStep3Fragment : Fragment(), View.OnClickListener {

    /** Filled by PaymentRecordCallback. */
    var paymentrecords: MutableList<PaymentRecordItem> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_learner_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both ids are required: !! throws if no school id is set or if the page was opened
        // without a learner_id argument.
        val schoolId = DataManager.schoolInstance.id!!
        val learnerId = arguments?.getString("learner_id")!!

        // The two fetches run in parallel and finish in no fixed order. Only the learner fetch
        // gets the loader, so the loader closes without waiting for the payment records.
        thread(block = FetchLearnerLambda(this, schoolId, learnerId, activity?.showloader()))
        thread(block = FetchLearnerPaymentRecordLambda(this, schoolId, learnerId, null))

        view.findViewById<Button>(R.id.btnPastAssessments).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnCommunication).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnPaymentRecord).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnPastAssessments -> {
                val fragment = SelectArchiveFragment()
                val bundle = Bundle()
                // The archive page receives the same learner id this page was opened with.
                bundle.putString("learner_id", arguments?.getString("learner_id"))
                fragment.arguments = bundle
                HomeScreen.getHomeScreen()?.loadPage(fragment)
            }
            R.id.btnCommunication -> HomeScreen.getHomeScreen()?.loadPage(SelectCommunicationFragment())
            // These pages get no arguments. ViewPaymentRecordFragment reads
            // DataManager.learnerInstance.id, so it depends on the learner fetch having set
            // learnerInstance.
            R.id.btnPaymentRecord -> HomeScreen.getHomeScreen()?.loadPage(ViewPaymentRecordFragment())
        }
    }

    /** Shows DataManager.learnerInstance, as set by FetchLearnerResultCallback. */
    fun databind() {
        // Touches views, so it must run on the UI thread while the view exists; requireView throws
        // otherwise.
        val learner = DataManager.learnerInstance
        requireView().findViewById<TextView>(R.id.tv_learner_name).text = "${learner.first_name} ${learner.last_name}"
        requireView().findViewById<TextView>(R.id.tv_date_of_birth).text = learner.date_of_birth
        // A missing age group or class sets null, which a TextView shows as empty text.
        requireView().findViewById<TextView>(R.id.tv_age_group).text = learner.age_group_info?.label
        requireView().findViewById<TextView>(R.id.tv_class).text = learner.class_info?.name
        requireView().findViewById<TextView>(R.id.tv_enrolled_at).text = learner.enrolled_at
        requireView().findViewById<TextView>(R.id.tv_started_on).text = learner.started_on
    }
}
