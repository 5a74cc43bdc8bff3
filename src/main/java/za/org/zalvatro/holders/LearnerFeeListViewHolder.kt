/*
 * Shows one learner per row with a read-only checkbox for the fee indicator and a fee field whose
 * edits are written back into the bound Learner. Each bind removes the last watcher, sets the text
 * and only then adds a watcher tied to the new learner, so text set by bind never reaches any
 * learner. Taps on the checkbox or the pointer view go to the adapter with the row position.
 */
package za.org.zalvatro.holders

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.R
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.Learner

class LearnerFeeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    RecyclerViewAdapter.Binder<Learner> {
    private val checkView: CheckBox = itemView.findViewById(R.id.chk_learner)
    private val editText: TextView = itemView.findViewById(R.id.tv_learner_fee)
    private val textView: TextView = itemView.findViewById(R.id.tv_pointer)
    // The fee watcher of the learner bound last, removed when the row is bound again.
    private var watcher: TextWatcher? = null

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        checkView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<Learner>).onItemClick(adapterPosition, it)
        }
        textView.setOnClickListener {
            (itemClickListener as RecyclerViewAdapter<Learner>).onItemClick(adapterPosition, it)
        }
    }

    override fun bind(data: Learner) {
        checkView.text = data.first_name + " " + data.last_name
        // fee_indicator is converted with toBoolean; the checkbox is then disabled, so it only
        // displays the value.
        checkView.isChecked = data.fee_indicator.toBoolean()

        checkView.setEnabled(false)

        // On the first bind no watcher has been added yet and the field is still null.
        editText.removeTextChangedListener(watcher)
        editText.text = data.enrolled_fees.toString()

        watcher = object : TextWatcher {
            override fun afterTextChanged(v: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only edits made by the user update the learner's fee
                if (editText.hasFocus()) {
                    // A cleared field stores 0; any other text is parsed as an Int, so "250"
                    // stores 250.
                    if (editText.text.isNotEmpty()) {
                        data.enrolled_fees = editText.text.toString().toInt()
                    } else {
                        data.enrolled_fees = 0
                    }
                }
            }

        }
        editText.addTextChangedListener(watcher)
    }
}
