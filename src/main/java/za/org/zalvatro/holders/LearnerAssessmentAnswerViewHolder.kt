/*
 * Shows one answered assessment question per row: the question text, the response and a comment
 * whose visibility follows the answer's development area. setOnItemClickListener attaches nothing,
 * so rows take no clicks.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.meerkat.R

class LearnerAssessmentAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentResponse> {
    private val textView1: TextView = itemView.findViewById(R.id.tv_question)
    private val textView2: TextView = itemView.findViewById(R.id.tv_score)
    private val textView3: TextView = itemView.findViewById(R.id.tv_comment)


    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

    override fun bind(data: AssessmentResponse) {
        textView1.text = "${data.question_text}"
        // An empty response shows as "-", so the score column is never blank.
        textView2.text = "${if (data.response.isEmpty()) "-" else data.response }"
        // All three texts are set on every bind, so a recycled row never keeps the previous
        // answer's comment.
        textView3.text = "${if (data.comment.isEmpty())"" else data.comment}"

        // Answers tied to a development area (non-zero id) hide their comment; the others show it,
        // also in a reused row that hid it before.
        if (data.development_area_id!=0) {
            textView3.visibility=View.GONE
        } else {
            textView3.visibility=View.VISIBLE
        }

    }


}
