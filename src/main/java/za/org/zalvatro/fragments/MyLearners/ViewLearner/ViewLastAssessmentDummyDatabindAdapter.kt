/*
 * Binds a RecyclerView with a single view type. Each position takes the inner list at the same
 * index and fills a fixed row layout with a heading and a nested LinearLayout of answer rows built
 * by LearnerAssessmentAnswerViewHolder.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.holders.LearnerAssessmentAnswerViewHolder

/**
 * One row per development area for the PDF: the area name, then each question and answer.
 * ViewLastAssessmentDummy passes the same list twice; the rows come from [devAreas].
 */
class ViewLastAssessmentDummyDatabindAdapter(
    private val devAreas: MutableList<MutableList<AssessmentResponse>>,
    devAreasAll: MutableList<MutableList<AssessmentResponse>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class DevAreaHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DevAreaHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_assessment_dummy_row, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each inner list must hold at least one response, because first() throws on an empty
        // list. The first response's area name serves as the heading for the whole group.
        val responses = devAreas[position]
        holder.itemView.findViewById<TextView>(R.id.tv_development_area).text = responses.first().development_area_name
        val answers = holder.itemView.findViewById<LinearLayout>(R.id.ll_answers)
        // A recycled holder still carries the answer rows of the area it last showed, so those
        // rows are cleared before the new ones are added.
        answers.removeAllViews()
        for (response in responses) {
            val row = LayoutInflater.from(holder.itemView.context).inflate(R.layout.learner_assessment_answer_row, answers, false)
            LearnerAssessmentAnswerViewHolder(row).bind(response)
            answers.addView(row)
        }
    }

    override fun getItemCount(): Int = devAreas.size
}
