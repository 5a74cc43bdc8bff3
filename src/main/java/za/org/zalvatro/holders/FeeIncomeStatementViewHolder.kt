/*
 * Shows one received fee as a list row: the learner's full name, the receipt date formatted by
 * Utils.formatAppDate, and the amount with an "R" prefix. setOnItemClickListener attaches nothing,
 * so these rows take no clicks.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.IncomeFee

class FeeIncomeStatementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<IncomeFee> {
    private val tvLeanerName: TextView = itemView.findViewById(R.id.tvLeanerName)
    private val tvReceivedDate: TextView = itemView.findViewById(R.id.tvReceivedDate)
    private val tvReceivedAmount: TextView = itemView.findViewById(R.id.tvReceivedAmount)

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {

    }

    override fun bind(data: IncomeFee) {
        tvLeanerName.text=data.learner_first_name +" "+data.learner_last_name
        tvReceivedDate.text=Utils.formatAppDate(data.fee_received_on)
        // The amount is concatenated as it is, with no number formatting, so 150 shows as "R150".
        tvReceivedAmount.text="R"+data.fee_received
    }
}
