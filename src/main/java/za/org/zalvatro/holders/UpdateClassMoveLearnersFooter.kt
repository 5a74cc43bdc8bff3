/*
 * Fills the Binder contract with no-ops so that a footer row can share the Learner adapter.
 */
package za.org.zalvatro.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

/**
 * Footer row with no data; MoveAgeGroupStep1Fragment wires its buttons itself.
 */
class UpdateClassMoveLearnersFooter(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Learner> {

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }

    /**
     * The passed learner is ignored, so the value bound at the footer position has no effect.
     */
    override fun bind(data: Learner) {

    }
}
