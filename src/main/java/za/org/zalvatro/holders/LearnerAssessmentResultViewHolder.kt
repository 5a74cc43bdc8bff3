/*
 * Shows a development area with a verdict derived from its percentage. A tap on the separate view
 * is passed to the adapter with the row's position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.meerkat.R

class LearnerAssessmentResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentAreaSummary> {
    private val textView1: TextView = itemView.findViewById(R.id.tv_development_area)
    private val textView2: TextView = itemView.findViewById(R.id.tv_score)
    private val textView3: TextView = itemView.findViewById(R.id.tvView)

    override fun bind(data: AssessmentAreaSummary) {
        textView1.text = "${data.development_area_name}"
        // The name is lowercased before comparing, so "Competencies" in any casing gets a blank
        // score.
        if (data.development_area_name.toLowerCase() == "competencies") {
            textView2.text=""
        }else {
            // For whole percentages, below 30 gives "No", 30 to 89 inclusive gives "Developing"
            // and 90 or more gives "Yes", e.g. 29 is "No" and 90 is "Yes".
            textView2.text = "${if (data.total_percentage < 30) "No" else if (data.total_percentage in 30..89) "Developing" else "Yes"}"
        }
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // Only this view triggers onItemClick, with adapterPosition and the tapped view.
        textView3.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<String>).onItemClick(adapterPosition, it)
        }
    }
}
