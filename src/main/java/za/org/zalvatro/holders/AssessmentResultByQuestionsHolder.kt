/*
 * Row holder for one question's result. bind shows the question name and its percentage, so 80
 * becomes "80%".
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentQuestionSummary

class AssessmentResultByQuestionsHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentQuestionSummary> {
    private val textView1: TextView = itemView.findViewById(R.id.tv_question)
    private val textView2: TextView = itemView.findViewById(R.id.tv_score)

    /**
     * Left empty, so tapping a question row reports nothing to the adapter.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

    override fun bind(data: AssessmentQuestionSummary) {
        textView1.text = data.question_name
        textView2.text = "${data.total_percentage}%"
    }
}
