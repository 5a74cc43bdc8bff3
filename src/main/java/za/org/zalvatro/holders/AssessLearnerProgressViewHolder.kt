/*
 * Row holder for a learner's assessment progress. bind shows the name, a bar of attempted against
 * total questions, and the same count as text.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.LearnerAssessment

class AssessLearnerProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<LearnerAssessment> {
    /**
     * The !! makes construction throw at once if the row layout lacks one of these views.
     */
    private val tvName: TextView = itemView.findViewById<TextView>(R.id.tv_learner_name)!!
    private val pbTotalQuestions: ProgressBar = itemView.findViewById<ProgressBar>(R.id.pb_total_questions)!!
    private val tvTotalQuestions: TextView = itemView.findViewById<TextView>(R.id.tv_total_questions)!!

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // The page sets its own listener on tv_view_results; row taps are not reported.
    }

    override fun bind(data: LearnerAssessment) {
        tvName.text = "${data.first_name} ${data.last_name}"
        // max is set before progress because ProgressBar clamps progress to max. With 150
        // questions and 120 attempted, setting progress first against the default max of 100 would
        // store 100.
        pbTotalQuestions.max = data.total_questions
        pbTotalQuestions.progress = data.total_attempted
        // Shows, for example, 12 attempted of 20 as "12/20".
        tvTotalQuestions.text = "${data.total_attempted}/${data.total_questions}"
    }
}
