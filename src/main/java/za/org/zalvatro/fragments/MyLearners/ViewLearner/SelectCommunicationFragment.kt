/*
 * Lets the user pick a communication date, then gathers a learner's assessment answers and shows
 * them read-only. The date field starts at today and opens a picker that stops at the current
 * moment. Next starts a two-stage fetch: fetchAssessmentResult loads general questions and the
 * learner's responses on a worker thread, then switches to the UI thread to call
 * fetchCompetenciesAssessmentResult, which loads competency questions and responses on another
 * thread. Both stages append to the shared assessment_result_responses list. That list and the
 * chosen date are then passed as arguments to ViewLastAssessmentStep2Fragment, which is opened
 * through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Calendar
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse

class SelectCommunicationFragment : Fragment(), View.OnClickListener {


    /**
     * Holds the merged rows from both fetch stages, general rows first and competency rows after;
     * it is replaced with an empty list on each Next tap.
     */
    var assessment_result_responses = mutableListOf<AssessmentResponse>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.select_communication, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the date field before the listeners are set, so it already shows today when the
        // user can first tap it.
        databind()

        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtDateOfCommunication).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // A null view matches no branch and does nothing.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }

            za.org.zalvatro.meerkat.R.id.btnNext -> {
                fetchAssessmentResult()
            }

            za.org.zalvatro.meerkat.R.id.txtDateOfCommunication -> {
                // The dialog from datepicker is tied to this TextView; activity!! throws if the
                // fragment is detached.
                val calendar = requireView().findViewById<TextView>(R.id.txtDateOfCommunication)
                val datePickerDialog =
                    datepicker(calendar, activity!!)


                // Sets the picker's upper limit to the current moment, so only today or earlier
                // can be chosen.
                val maxDate = Calendar.getInstance()
                val datePicker = datePickerDialog.datePicker
                datePicker.maxDate = maxDate.timeInMillis


                datePickerDialog.show()
            }

        }
    }

    private fun databind() {

        val txtDateOfCommunication = requireView()
            .findViewById<TextView>(R.id.txtDateOfCommunication)
        // This text is later read back as run_date unless the user picks another date.
        txtDateOfCommunication.text = Utils.today()
    }


    private fun fetchAssessmentResult() {
        // Throws before any loader or thread starts if the current learner has no id.
        val learnerId = DataManager.learnerInstance.id!!

        // Without this reset, a second Next tap would add a second copy of every row.
        assessment_result_responses = mutableListOf()

        val progressDialog = activity?.showloader()

        thread {
            val facade = DataFacade(activity)
            val repo = facade.assessmentRepository

            // The responses request is made inside the questions callback, so the question list is
            // in hand when responses are matched to it.
            repo.getLearnerAssessmentQuestions(0, null, 0) { questions ->

                repo.getLearnerAssessmentResponses(0, null, 0, 0, listOf(learnerId)) { responses ->

                    for (question in questions) {
                        // Adds one row per question, including unanswered ones. Response, comment
                        // and created_at come from the first response with the same question_id.
                        // For example, if question 7 has two responses, the first one is used; if
                        // it has none, null is passed to toSafeString.
                        assessment_result_responses.add(
                            AssessmentResponse(
                                development_area_id = question.development_area_id,
                                development_area_name = question.development_area_name,
                                learner_id = learnerId,
                                question_id = question.question_id,
                                question_text = question.question_text,
                                response = responses.firstOrNull { it.question_id == question.question_id }?.response.toSafeString(),
                                comment = responses.firstOrNull { it.question_id == question.question_id }?.comment.toSafeString(),
                                created_at = responses.firstOrNull { it.question_id == question.question_id }?.created_at.toSafeString()
                            )
                        )
                    }

                    // Starts the second stage on the UI thread from inside the responses callback,
                    // so it runs only after the general rows have been added.
                    activity?.runOnUiThread {
                        fetchCompetenciesAssessmentResult()
                    }
                }
            }
            // Runs on the worker thread once the getLearnerAssessmentQuestions call returns.
            progressDialog?.dismiss()
        }
    }

    /**
     * Second stage; it appends to the same list the first stage filled, so it relies on being
     * called from that stage.
     */
    internal fun fetchCompetenciesAssessmentResult() {

        val learnerId = DataManager.learnerInstance.id!!

        thread {
            val facade = DataFacade(activity)
            val repo = facade.assessmentRepository

            repo.getCompetenciesLearnerAssessmentQuestions(0, 0) { questions ->

                repo.getCompetenciesLearnerAssessmentResponses(
                    0,
                    0,
                    0,
                    listOf(learnerId)
                ) { responses ->

                    for (question in questions) {
                        // Uses the same first-match merge as the general stage, with rows appended
                        // after the general ones.
                        assessment_result_responses.add(
                            AssessmentResponse(
                                development_area_id = question.development_area_id,
                                development_area_name = question.development_area_name,
                                learner_id = learnerId,
                                question_id = question.question_id,
                                question_text = question.question_text,
                                response = responses.firstOrNull { it.question_id == question.question_id }?.response.toSafeString(),
                                comment = responses.firstOrNull { it.question_id == question.question_id }?.comment.toSafeString(),
                                created_at = responses.firstOrNull { it.question_id == question.question_id }?.created_at.toSafeString()
                            )
                        )
                    }
                }

                // Built inside the questions callback after the responses request call, so it
                // takes the list as it stands at that point.
                val tocFragment =
                    ViewLastAssessmentStep2Fragment()
                val bundle = Bundle()

                // Opens the target read-only, with fixed zero ids.
                bundle.putBoolean("is_read_only", true)
                bundle.putInt("assessment_id", 0)
                bundle.putInt("age_group_id", 0)
                bundle.putInt("archive_id", 0)
                // requireView throws IllegalStateException if this fragment's view has been
                // destroyed by the time this runs.
                bundle.putString(
                    "run_date",
                    requireView()
                        .findViewById<TextView>(R.id.txtDateOfCommunication).text.toString()
                )

                bundle.putString(
                    "learner_id",
                    learnerId
                )

                bundle.putString(
                    "filter_area_name",
                    "Parent Communication"
                )

                // Copies the list into an array; putParcelableArray accepts it because
                // AssessmentResponse is Parcelable.
                bundle.putParcelableArray(
                    "learner_assessment_responses_by_area",
                    assessment_result_responses.toTypedArray()
                )

                tocFragment.arguments = bundle
                // If homeScreen is null, nothing is shown and the built fragment is discarded.
                HomeScreen.Companion.homeScreen?.loadPage(tocFragment)
            }

        }

    }

}
