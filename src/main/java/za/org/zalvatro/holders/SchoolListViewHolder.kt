/*
 * Row holder for the school list. bind shows the school's name, and row taps reach the adapter
 * with the position the row holds at tap time.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.School

class SchoolListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<School> {
    /**
     * The !! throws during construction if the row layout has no tv_school_name.
     */
    private val textView: TextView = itemView.findViewById<TextView>(R.id.tv_school_name)!!

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // A tap anywhere on the row picks the school.
        itemView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<School>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: School) {
        textView.text = data.name
    }
}
