package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestionSummary
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.QuestionKey
import za.org.zalvatro.holders.AssessmentResultByQuestionsHolder

class ViewTemplateResultsStep4Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_assessment_results_step4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind() uses view!!, so it must run here, after onCreateView has returned the layout.
        databind()
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_note).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.tv_note -> {
                fetchAreaHelp()
            }
        }
    }

    private fun fetchAreaHelp() {
    }


    /**
     * The arguments must hold "assessment_responses_by_area", or the cast to List fails.
     */
    private fun databind( ) {

        // Build the list of responses so the marks of each question can be summed
        val assessment_responses = arguments?.getParcelableArray("assessment_responses_by_area")?.toMutableList() as List<AssessmentResponse>

        // Apply a map over the list of responses and update each to have an 'answered-mark'
        val markMap = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0,
        )
        // Any non-null created_at sorts after the empty string, so this stays empty only when no
        // response carried a date.
        var lastDateUpdate = ""
        assessment_responses.forEach{
            // Set marks on each response
            it.marks = markMap[it.response] ?: 0
            // Check if there is a date
            if (it.created_at != null){
                // Check if the date is greater
                if (it.created_at!!  > lastDateUpdate){
                    // Remember the latest date
                    lastDateUpdate = it.created_at!!
                }
            }
        }

        // Check if there was a date to begin with
        if (lastDateUpdate == ""){
            // Set it to 'NOT STARTED' if nothing has been done before
            view!!.findViewById<TextView>(R.id.tv_date).text = "NOT STARTED"
        }else{
            // Something has been done. So we need to parse and set a date
            view!!.findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(lastDateUpdate)
        }

        // Group by question ID and map to its marks
        val questionMarksMap: Map<QuestionKey, List<AssessmentResponse>> =
            assessment_responses.groupBy {
                // Grouping uses both ID and text, so one ID with two different texts gives two
                // rows.
                QuestionKey(it.question_id, it.question_text) // Use a unique key combining ID and name
            }
        val questionSummaries = questionMarksMap.map { (qID, responses) -> // `qID` is QuestionKey
            val question_id = qID.id
            val question_name = qID.name
            val total_marks = responses.sumOf { it.marks } // Sum marks for this question
            // Each response is worth at most 2 marks, so the total is divided by twice the
            // response count. For example, marks 2, 1 and 0 give 3 of 6, which is 50. toInt()
            // drops the fraction, so 2 of 3 shows as 66.
            val total_percentage = ((total_marks.toFloat() / (responses.size * 2).toFloat()) * 100).toInt()  // Share of the highest possible marks
            AssessmentQuestionSummary(
                question_id,
                question_name,
                total_percentage
            )
        }

        // Set the nav and the screen title when the page switches
        view!!.findViewById<TextView>(R.id.tv_screen_nav).text = "REGISTRATION CHECK LIST"
        view!!.findViewById<TextView>(R.id.tv_screen_title).text = arguments?.getString("assessment_results_screen_title")

        // Clear the learner name
        view!!.findViewById<TextView>(R.id.tv_learner_name).text = ""

        // show the overall average
        view!!.findViewById<TextView>(R.id.tv_age_group).text = questionSummaries.map{it.total_percentage}.average().toInt().toString().padStart(2, '0') + "%"

        // Set a text for the overall score
        view!!.findViewById<TextView>(R.id.tv_class).text = getString(R.string.overall_score)

        // Show the current area chosen.
        val areaName = arguments?.getString("filter_area_name")
        view!!.findViewById<TextView>(R.id.tv_development_area).text = areaName
        view!!.findViewById<TextView>(R.id.tv_note).text = "Get Help on $areaName"


        // One row per question summary
        val adapter = object : RecyclerViewAdapter<AssessmentQuestionSummary>(questionSummaries) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return AssessmentResultByQuestionsHolder(view)
            }
            override fun getLayoutId(position: Int, obj: AssessmentQuestionSummary): Int {
                return R.layout.assest_learner_screen_25a_row
            }
            override fun onItemClick(position: Int, view: View, obj: AssessmentQuestionSummary) {
            }
        }
        view!!.findViewById<RecyclerView>(R.id.rvResult).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.rvResult).isNestedScrollingEnabled = false
    }
}
