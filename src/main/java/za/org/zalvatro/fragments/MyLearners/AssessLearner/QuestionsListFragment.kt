/*
 * Builds one input row per question from the "assessment_questions" argument. On Done it reads
 * each row back by index and makes one AssessmentResponse per question and learner. It then splits
 * them into regular and competency lists and saves the two in sequence on a background thread.
 * Success shows a dialog that either goes back one page or pops the "Assessment" back-stack entry.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse

/**
 * All questions of one area on one page for the learners in "assessment_learners". Each answer is
 * saved for every one of those learners, as QuestionsNavFragment saves its answers.
 */
class QuestionsListFragment : Fragment(), View.OnClickListener {
    /**
     * Kept so saveAssessment can pair each question with the row at the same index in
     * ll_questions.
     */
    private var questions = listOf<AssessmentQuestion>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.assess_questions_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        view.findViewById<Button>(R.id.btnBack)!!.setOnClickListener(this)
        view.findViewById<Button>(R.id.btnDone)!!.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnDone -> saveAssessment()
        }
    }

    private fun databind() {
        // The array is required and a missing one throws; its elements are cast back to
        // AssessmentQuestion.
        questions = arguments?.getParcelableArray("assessment_questions")!!.map { it as AssessmentQuestion }
        val runDate = arguments?.getString("run_date")
        // A missing theme or run date shows as the text "null", because of string interpolation.
        requireView().findViewById<TextView>(R.id.tv_screen_nav)!!.text = "${arguments?.getString("theme")} $runDate"
        requireView().findViewById<TextView>(R.id.tv_learner_name)!!.text = learnerNames()
        val list = requireView().findViewById<LinearLayout>(R.id.ll_questions)!!
        for (question in questions) {
            val row = layoutInflater.inflate(R.layout.assess_questions_list_row, list, false)
            row.findViewById<TextView>(R.id.tv_question)!!.text = question.question_text
            // The inputs follow QuestionsNavFragment: competencies by answer_type, other questions
            // yes/developing/no, and "Some" in place of developing when there is a run date.
            val competencies = question.development_area_name.lowercase() == "competencies"
            // The area name match ignores case. A competency question with answer_type
            // "right_left" shows only rd_competencies_response. A non-competency question shows
            // only rd_response, whatever its answer_type.
            row.findViewById<View>(R.id.rd_response)!!.visibility =
                if (!competencies || question.answer_type == "yes_no") View.VISIBLE else View.GONE
            row.findViewById<View>(R.id.rd_competencies_response)!!.visibility =
                if (competencies && question.answer_type == "right_left") View.VISIBLE else View.GONE
            row.findViewById<View>(R.id.tv_competencies_response)!!.visibility =
                if (competencies && question.answer_type == "input") View.VISIBLE else View.GONE
            if (runDate != null)
                // Only the label changes; the button keeps its id, so it still scores 1 mark.
                row.findViewById<RadioButton>(R.id.rd_developing)!!.text = "Some"
            list.addView(row)
        }
    }

    private fun learnerNames(): String {
        // Duplicate ids are dropped, and only learners found in the cached search results are
        // named.
        val ids = arguments?.getStringArray("assessment_learners")?.distinct() ?: listOf()
        return DataManager.Factory.getLearnerSearchResults().filter { it.id in ids }
            .joinToString(", ") { "${it.first_name} ${it.last_name}".trim() }
    }

    private fun saveAssessment() {
        // getInt returns 0 for a missing key, so this throws only when the whole arguments bundle
        // is null.
        val ageGroupId = arguments?.getInt("age_group_id") ?: throw NullPointerException()
        val learnerIds = arguments?.getStringArray("assessment_learners")?.distinct() ?: listOf()
        val list = requireView().findViewById<LinearLayout>(R.id.ll_questions)!!
        val responses = mutableListOf<AssessmentResponse>()
        questions.forEachIndexed { index, question ->
            val row = list.getChildAt(index)
            val rdResponse = row.findViewById<RadioGroup>(R.id.rd_response)!!
            val rdCompetencies = row.findViewById<RadioGroup>(R.id.rd_competencies_response)!!
            // The first visible input wins: the right/left group, then the yes/developing/no
            // group, otherwise the text field. A group with nothing checked gives null text before
            // toSafeString.
            val response = when {
                rdCompetencies.visibility == View.VISIBLE -> rdCompetencies.findViewById<RadioButton>(rdCompetencies.checkedRadioButtonId)?.text
                rdResponse.visibility == View.VISIBLE -> rdResponse.findViewById<RadioButton>(rdResponse.checkedRadioButtonId)?.text
                else -> row.findViewById<EditText>(R.id.tv_competencies_response)!!.text
            }.toSafeString()
            // Marks read only rd_response: yes gives 2, developing or "Some" gives 1, anything
            // else gives 0. Answers given in the competency inputs therefore score 0.
            val marks = when (rdResponse.checkedRadioButtonId) {
                R.id.rd_yes -> 2
                R.id.rd_developing -> 1
                else -> 0
            }
            val comment = row.findViewById<EditText>(R.id.tv_comment)!!.text.toString()
            // Each answer is copied for every learner, so 4 questions and 3 learners give 12
            // responses.
            learnerIds.forEach { learnerId ->
                responses.add(
                    AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                        learner_id = learnerId, question_id = question.question_id,
                        response = response, comment = comment, marks = marks,
                        answer_type = question.answer_type
                    )
                )
            }
        }
        // Kept as QuestionsNavFragment keeps them: other questions need a response, competencies a
        // response or a comment.
        val regular = responses.filter { it.response.isNotEmpty() && it.development_area_name.lowercase() != "competencies" }
        // A competency with only a comment is kept, while a regular question with only a comment
        // is dropped.
        val competencies = responses.filter {
            (it.response.isNotEmpty() || it.comment.isNotEmpty()) && it.development_area_name.lowercase() == "competencies"
        }
        // This also stops the save when no learner ids were passed, since no responses are built
        // then.
        if (regular.isEmpty() && competencies.isEmpty()) {
            Toast.makeText(activity, "Please provide response to at least one assessment question.", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = activity?.showloader()
        thread {
            val repository = DataFacade(activity).assessmentRepository
            // Competency responses are saved only after the regular save calls back. The
            // confirmation appears only when both callbacks have run.
            repository.saveLearnerAssessmentResponse(ageGroupId, regular) {
                repository.saveCompetenciesLearnerAssessmentResponse(ageGroupId, competencies) {
                    activity?.runOnUiThread { showConfirmationDialog() }
                }
            }
            // Runs once both blocking saves have returned, whatever their outcome.
            dialog?.dismiss()
        }
    }

    private fun showConfirmationDialog() {
        val view = layoutInflater.inflate(R.layout.assess_learner_step9, null)
        val dialog = Dialog(requireActivity())
        // The message names the same learners as the page header.
        view.findViewById<TextView>(R.id.tv_message)!!.text = getString(R.string.communication_complete_for_learner, learnerNames())
        val btnAnother = view.findViewById<Button>(R.id.btnAnother)!!
        btnAnother.text = "Select More Learners"
        btnAnother.setOnClickListener {
            dialog.dismiss()
            // Goes back one page so more learners can be picked.
            activity?.onBackPressed()
        }
        view.findViewById<Button>(R.id.btnClose)!!.setOnClickListener {
            dialog.dismiss()
            // Pops every page up to and including the entry named "Assessment", leaving the
            // assessment flow.
            activity?.supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // The dialog cannot be cancelled, so one of the two buttons must be chosen.
        dialog.setCancelable(false)
        dialog.show()
    }
}
