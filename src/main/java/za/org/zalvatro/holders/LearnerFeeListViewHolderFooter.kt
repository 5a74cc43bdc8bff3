/*
 * A learner-list row whose bind and setOnItemClickListener both do nothing, so it shows its
 * inflated layout unchanged and takes no clicks.
 */
package za.org.zalvatro.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class LearnerFeeListViewHolderFooter(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Learner> {

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
    }

    override fun bind(data: Learner) {

    }
}
