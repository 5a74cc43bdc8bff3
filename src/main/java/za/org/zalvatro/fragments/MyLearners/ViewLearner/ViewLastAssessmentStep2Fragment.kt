/*
 * Shows the answers of one development area, taken entirely from the fragment arguments. The
 * heading text and a parcelable array of responses are read in onViewCreated and bound through a
 * generic RecyclerViewAdapter, and Back returns to the previous page.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.holders.LearnerAssessmentAnswerViewHolder

/**
 * The answers of one development area: "learner_assessment_responses_by_area" under the heading
 * "filter_area_name".
 */
class ViewLastAssessmentStep2Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_last_assessment_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getString returns null when the key is missing, which leaves the heading empty.
        view.findViewById<TextView>(R.id.tv_development_area).text = arguments?.getString("filter_area_name")
        view.findViewById<Button>(R.id.btnBack).setOnClickListener { activity?.onBackPressed() }

        // getParcelableArray gives a Parcelable array, so each element is cast back to
        // AssessmentResponse. An element of another type throws ClassCastException, and a missing
        // key leaves responses null.
        val responses = arguments?.getParcelableArray("learner_assessment_responses_by_area")
            ?.map { it as AssessmentResponse }

        val adapter = object : RecyclerViewAdapter<AssessmentResponse>(responses) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentAnswerViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentResponse): Int {
                return R.layout.learner_assessment_answer_row
            }

            // Answer rows are display only, so tapping one does nothing.
            override fun onItemClick(position: Int, view: View, obj: AssessmentResponse) {
            }
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_answers)
        // Without a layout manager, the RecyclerView lays out no rows.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }
}
