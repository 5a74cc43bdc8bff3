package za.org.zalvatro.holders

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.data.models.InventoryItem

/**
 * Lists the items of list1 by name, one plain TextView per item. list2 is not read.
 */
class SubItemAdapter(private val list1: List<InventoryItem>, list2: List<InventoryItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = list1[position].name
    }

    override fun getItemCount(): Int = list1.size
}
