/*
 * Shows an expense type and its total in a list row, beside a block coloured from a color resource
 * found by the type's name. The row takes no clicks.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter

class InputTargetsStep2(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Pair<String, Int>> {
    private val textView1: TextView = itemView.findViewById(R.id.tvExpenseType)
    private val textView2: TextView = itemView.findViewById(R.id.tvTotalExpense)
    private val view: View = itemView.findViewById(R.id.vBlock)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

    override fun bind(data: Pair<String, Int>) {
        textView1.text = data.first
        textView2.text = data.second.toString()
        // The block colour is a color resource named after the expense type
        val colorName = data.first.toLowerCase().replace("/", "").replace(",","").replace(" ","_").toLowerCase()
        // The color is looked up by name at runtime in the app's own package, so each expense type
        // shown needs a color resource of exactly that name.
        val color = itemView.context.resources.getColor( itemView.context.resources.getIdentifier(colorName,"color", itemView.context.packageName))
        view.setBackgroundColor(color)
    }

}
