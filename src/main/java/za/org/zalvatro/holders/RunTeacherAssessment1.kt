/*
 * Row holder for a development area summary. bind shows the area name and its percentage, so 62
 * becomes "62%", and a tap anywhere on the row reports its position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary

class RunTeacherAssessment1(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentAreaSummary> {
    private val textView1: TextView = itemView.findViewById(R.id.tv_development_area)
    private val textView2: TextView = itemView.findViewById(R.id.tv_score)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        itemView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<AssessmentAreaSummary>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: AssessmentAreaSummary) {
        textView1.text = data.development_area_name
        textView2.text = "${data.total_percentage}%"
    }
}
