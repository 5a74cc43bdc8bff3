/*
 * Shows one development area's answers for a staff member. From the arguments it takes the
 * responses, the staff id and the area name, looks the teacher up in
 * DataManager.staffSearchResults, and binds the answers through a generic RecyclerViewAdapter.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.holders.LearnerAssessmentAnswerViewHolder

/**
 * Step 2 of a teacher's assessment result: the answers of the development area tapped in step 1.
 */
class AssessmentResultStep2Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.assessment_result_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because databind uses requireView, which throws
        // until the view has been returned.
        databind()

        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {
        val responses =
            arguments?.getParcelableArray("staff_assessment_responses_by_area")?.map { it as AssessmentResponse } ?: listOf()

        val staff =
            DataManager.staffSearchResults.find { it.id == arguments?.getString("staff_id") }

        requireView().findViewById<TextView>(R.id.tvTeacherName).text =
            "${staff?.first_name} ${staff?.last_name}"
        requireView().findViewById<TextView>(R.id.tv_development_area).text =
            arguments?.getString("filter_area_name")

        // Each response is inflated from learner_assessment_answer_row and bound by
        // LearnerAssessmentAnswerViewHolder, the same row the learner pages use.
        val adapter = object : RecyclerViewAdapter<AssessmentResponse>(responses) {
            override fun getLayoutId(position: Int, obj: AssessmentResponse): Int {
                return R.layout.learner_assessment_answer_row
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentAnswerViewHolder(view)
            }

            // Tapping an answer does nothing.
            override fun onItemClick(position: Int, view: View, obj: AssessmentResponse) {
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
    }
}
