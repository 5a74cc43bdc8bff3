/*
 * Binds learner rows to the fragment's shared learnerIds collection. Tap and tick handlers edit
 * that collection, and fetchAssessmentQuestions reads it. Item rows and the optional footer use
 * their layout ids as view types, so creation needs no mapping.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.Learner

/**
 * Rows of learners for LearnersListFragment. Without an area a tap on a name assesses that learner.
 * With an area (a class communication) the names are ticked and the footer's Next opens the
 * questions for all ticked learners.
 */
class LearnersAdapter(
    private val fragment: LearnersListFragment,
    private val area: AssessmentArea?,
    private val learners: List<Learner>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The footer adds a position only when an area is set. With 3 learners and an area, positions
     * 0 to 2 are names and 3 is the footer.
     */
    override fun getItemCount(): Int = learners.size + if (area != null) 1 else 0

    /**
     * Without an area, position learners.size never occurs, so only item rows appear.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == learners.size) R.layout.learners_assess_list_footer else R.layout.learners_assess_list_item

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is itself the layout id, so it is inflated directly.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == learners.size) {
            // Next sends whatever learners are ticked at that moment.
            holder.itemView.findViewById<Button>(R.id.btnNext)!!.setOnClickListener { fragment.fetchAssessmentQuestions() }
            return
        }
        val learner = learners[position]
        val name = "${learner.first_name} ${learner.last_name}"
        val tvName = holder.itemView.findViewById<TextView>(R.id.tv_learner_name)!!
        val chkLearner = holder.itemView.findViewById<CheckBox>(R.id.chk_learner)!!
        if (area == null) {
            chkLearner.visibility = View.GONE
            tvName.text = name
            tvName.setOnClickListener {
                // Single-learner mode: the collection is reset to just this learner before the
                // questions are fetched.
                fragment.learnerIds.clear()
                fragment.learnerIds.add(learner.id!!)
                fragment.fetchAssessmentQuestions()
            }
        } else {
            tvName.visibility = View.GONE
            chkLearner.text = name
            // The ticked state is restored from learnerIds on every bind, because recycled rows
            // keep their last box state.
            chkLearner.isChecked = learner.id in fragment.learnerIds
            chkLearner.setOnClickListener {
                if (chkLearner.isChecked) fragment.learnerIds.add(learner.id!!) else fragment.learnerIds.remove(learner.id!!)
            }
        }
    }
}
