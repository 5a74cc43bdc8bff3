/*
 * Lists the current learner search results with a checkbox per row and a footer row, and collects
 * the ticked learners in `learners`. The adapter reads its rows from
 * `DataManager.Factory.getLearnerSearchResults()` on each call and adds one footer position after
 * the last learner. The confirm box and the row clicks both edit `learners` and each other's
 * checkbox state: the confirm handler ticks or clears every visible row, and a row click can tick
 * or clear the confirm box. `databind` must run from `onViewCreated`, because it needs the
 * fragment's view to find the list.
 */
package za.org.zalvatro.fragments.MySchool.UpdateAgeGroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.UpdateClassMoveLearners
import za.org.zalvatro.holders.UpdateClassMoveLearnersFooter

class MoveAgeGroupStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.move_learners_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the header to 'Update Age Group'
        view.findViewById<TextView>(R.id.tv_heading_back).text = "Update Age Group"
        databind()

        view.findViewById<CheckBox>(R.id.chkConfirm).setOnClickListener(this)

    }

    /**
     * Shared by the confirm handler and row clicks. The confirm handler checks membership before
     * adding, but a row click adds directly.
     */
    val learners: MutableList<Learner> = mutableListOf()

    override fun onClick(v: View?) {
        when (v?.id){
            za.org.zalvatro.meerkat.R.id.chkConfirm -> {
                // check the current list
                if (view?.findViewById<RecyclerView>(R.id.rvlist) != null) {
                    // Check or uncheck every learner row to match the confirm box
                    for (item in view?.findViewById<RecyclerView>(R.id.rvlist)!!.children) {
                        // The row's adapter position, not its place among the children, names
                        // its learner.
                        val index = view?.findViewById<RecyclerView>(R.id.rvlist)!!.getChildAdapterPosition(item)
                        val layoutManager = view?.findViewById<RecyclerView>(R.id.rvlist)!!.layoutManager
                        // For a direct child of the list this returns the child itself. A missing
                        // layout manager makes it null, which throws here and ends the loop.
                        val itemAt = layoutManager?.findContainingItemView(item) ?: throw NullPointerException()
                        // This is the same as index < size, so it skips the footer. With 3
                        // learners the footer sits at position 3, and 3 + 1 <= 3 is false.
                        if ((index + 1) <= DataManager.Factory.getLearnerSearchResults().size) {
                            val chk_selected = itemAt.findViewById<CheckBox>(R.id.chk_learner)
                            val chkConfirm = view?.findViewById<CheckBox>(R.id.chkConfirm)
                            // The box has already toggled by the time the click arrives, so this
                            // reads its new state.
                            if (chkConfirm!!.isChecked){

                                chk_selected.isChecked = true
                                // A learner already ticked on its own row is not added twice.
                                if (DataManager.Factory.getLearnerSearchResults()[index] !in learners)
                                    learners.add(DataManager.Factory.getLearnerSearchResults()[index])

                            }else{

                                chk_selected.isChecked = false
                                // Removal goes by equality and does nothing if the learner was
                                // never added.
                                learners.remove(DataManager.Factory.getLearnerSearchResults()[index])

                            }
                        }

                    }
                }
            }
        }
    }

    private fun databind( ) {

        // The list is fetched again in each override below, so the footer position follows the
        // current result size.
        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.Factory.getLearnerSearchResults()) {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    // The view type is a layout id (see `getItemViewType`), so only the footer
                    // layout id picks the footer holder.
                    R.layout.update_class_move_learners_footer -> UpdateClassMoveLearnersFooter(view)
                    else -> UpdateClassMoveLearners(view)
                }
            }

            override fun getItemCount(): Int {
                return super.getItemCount() + 1 // +1 for the footer row
            }

            override fun getItemViewType(position: Int): Int {
                // With 5 learners, positions 0 to 4 are learner rows and position 5 is the footer.
                return if (position == DataManager.Factory.getLearnerSearchResults().size) {
                    // Footer row
                    R.layout.update_class_move_learners_footer
                } else {
                    // Learner rows
                    super.getItemViewType(position)
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (position < DataManager.Factory.getLearnerSearchResults().size) {
                    // Learner rows use the base binding. The footer has no learner object, so only
                    // its buttons and spinner are set up here.
                    super.onBindViewHolder(holder, position)
                } else {
                    val btnNext = holder.itemView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnNext)
                    val btnBack = holder.itemView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnBack)
                    val spinnerAssignClass = holder.itemView.findViewById<Spinner>(za.org.zalvatro.meerkat.R.id.spinner_assign_class)

                    // Remove the spinner for this case
                    spinnerAssignClass.visibility = View.GONE

                    btnBack.setOnClickListener { activity?.onBackPressed() }
                    btnNext.setOnClickListener { }
                }
            }

            override fun onItemClick(position: Int, view: View, obj: Learner) {

                if (position < DataManager.Factory.getLearnerSearchResults().size) {

                    // The click view is cast to a `CheckBox`; any other view type would throw
                    // here.
                    if ((view as CheckBox).isChecked) {
                        learners.add(obj)

                        // Count the checked learner rows of the list
                        var checked_items = 0
                        // This walks the visible children by child index, unlike the confirm
                        // handler, which uses adapter positions.
                        for ((index, item) in this@MoveAgeGroupStep1Fragment.view!!.findViewById<RecyclerView>(R.id.rvlist).children.withIndex()) {
                            if ((index + 1) <= DataManager.Factory.getLearnerSearchResults().size) {
                                val layoutManager = this@MoveAgeGroupStep1Fragment.view!!.findViewById<RecyclerView>(R.id.rvlist).layoutManager
                                val itemAt = layoutManager?.findContainingItemView(item) ?: throw NullPointerException()
                                val chk_selected = itemAt.findViewById<CheckBox>(R.id.chk_learner)
                                // Each checked visible row adds one and each unchecked one
                                // subtracts one. With 3 learners all visible and checked the count
                                // is 3, which ticks the confirm box; with 2 checked and 1
                                // unchecked it is 1.
                                if (chk_selected.isChecked) {
                                    checked_items += 1
                                } else {
                                    checked_items -= 1
                                }
                            }
                        }
                        if (DataManager.Factory.getLearnerSearchResults().size == checked_items) {
                            // Tick the confirm box when every learner is checked
                            val chkConfirm = this@MoveAgeGroupStep1Fragment.view!!.findViewById<CheckBox>(R.id.chkConfirm)
                            chkConfirm.isChecked = true
                        }
                    } else {
                        // Clearing any single row clears the confirm box, so it never stays ticked
                        // while a row is unticked.
                        val chkConfirm = this@MoveAgeGroupStep1Fragment.view!!.findViewById<CheckBox>(R.id.chkConfirm)
                        chkConfirm.isChecked = false
                        // Remove it from the list
                        learners.remove(obj)
                    }
                }
            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.update_class_move_learners_row
            }
        }
        // `databind` is called from `onViewCreated`, so the view exists here and the `!!` holds on
        // that path.
        view?.findViewById<RecyclerView>(R.id.rvlist)!!.adapter = adapter
    }
}
