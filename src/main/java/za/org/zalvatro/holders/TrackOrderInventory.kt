/*
 * A list row that shows one category name and fills a nested list with that category's inventory
 * items. On bind, it takes DataManager's inventory list, keeps the entries whose category matches
 * the bound string, and sorts them with InventoryComparator. It then passes that sorted list to a
 * new SubItemAdapter.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.meerkat.R

internal class TrackOrderInventory(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<String> {
    private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    private val rvSubItemList: RecyclerView = itemView.findViewById(za.org.zalvatro.R.id.rvSubItemList)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

    override fun bind(data: String) {
        tvTitle.text = data
        // Binding "Toys" keeps only items whose category equals "Toys" exactly. A fresh adapter is
        // built on every bind, so a recycled row never keeps the previous category's items.
        val list = DataManager.getInventoryList().filter { it.category == data }.sortedWith(InventoryComparator())
        val adapter = SubItemAdapter(list, list)
        rvSubItemList.adapter = adapter
    }

}
