/*
 * Row holder for the learner picker used when moving a class. Each row is a check box labelled
 * with the learner's full name, and its clicks go to the adapter.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class UpdateClassMoveLearners(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Learner> {
    private val checkView: CheckBox = itemView.findViewById(R.id.chk_learner)

    /**
     * The caller casts the clicked view to a CheckBox, so the check box itself is passed on.
     */
    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        // Casting to RecyclerViewAdapter throws if a different kind of listener is given.
        checkView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<Learner>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: Learner) {
        // First and last name are joined by one space.
        checkView.text = data.first_name + " " + data.last_name
    }
}
