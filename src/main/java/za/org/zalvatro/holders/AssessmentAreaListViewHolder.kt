/*
 * Row holder for a development area. bind shows the area name, and a tap anywhere on the row
 * reports the row's current position to the adapter.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentArea

class AssessmentAreaListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<AssessmentArea> {
    private val textView1: TextView = itemView.findViewById(R.id.tv_development_area)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        itemView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<AssessmentArea>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: AssessmentArea) {
        textView1.text = data.development_area_name
    }
}
