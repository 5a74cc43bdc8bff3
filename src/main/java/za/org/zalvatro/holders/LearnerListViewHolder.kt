/*
 * Shows a learner's name, status, age group and class. The age group and class labels are found by
 * id in the lists held by DataManager.Factory on every bind. Only a tap on the name reaches the
 * adapter, with the row position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.meerkat.R

class LearnerListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Learner> {
    private val textView: TextView = itemView.findViewById(R.id.tv_learner_name)
    private val textView2: TextView = itemView.findViewById(R.id.tv_learner_status)
    private val textView3: TextView = itemView.findViewById(R.id.tv_learner_ageGroup)
    private val textView4: TextView = itemView.findViewById(R.id.tv_learner_class)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        textView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<Learner>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: Learner) {
        textView.text = data.first_name + " " + data.last_name
        // is_active 0 gives "L" whatever is_dormant is; is_active 1 with is_dormant 1 gives
        // "dormant"; every other pair, such as is_active 2, gives "active".
        if (data.is_active == 0) {
            textView2.text = "L"
        } else if (data.is_active == 1 && data.is_dormant == 1) {
            textView2.text = "dormant"
        } else {
            textView2.text = "active"
        }
        // The age group and class stay blank while their list has not loaded or lacks the
        // learner's id.
        textView3.text = DataManager.Factory.getAgeGroupInfoList()
            .firstOrNull { x -> x.id == data.age_group_id }?.label

        // If two entries share an id, the first one in the list is used.
        textView4.text = DataManager.Factory.getClassInfoList()
            .firstOrNull { x -> x.id == data.class_id }?.name
    }
}
