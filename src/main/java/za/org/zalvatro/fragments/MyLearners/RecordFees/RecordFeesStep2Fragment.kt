/*
 * Lists the learners held in DataManager.learnerSearchResults with a footer submit button, so that
 * fees can be marked per learner and then recorded for the school. Ticking a learner's checkbox
 * writes its fee_indicator and effective_fee_date straight onto the shared Learner object.
 * Submitting opens a confirmation dialog that totals the ticked learners. Confirming hands the
 * whole list to the learner repository on a worker thread, then shows a success dialog that leaves
 * the flow. The fragment's arguments must supply "edit_mode" and "select_month", and "find_crumbs"
 * is optional.
 */
package za.org.zalvatro.fragments.MyLearners.RecordFees

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewPaymentRecordFragment
import za.org.zalvatro.holders.LearnerFeeListViewHolder
import za.org.zalvatro.holders.LearnerFeeListViewHolderFooter

class RecordFeesStep2Fragment : Fragment() {
    var root: View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.record_fees_step2, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets DataManager's shared Learner instance each time the view is created; the
        // tv_pointer handler below writes the tapped learner's id into that same instance.
        DataManager.resetInstance(Learner::class.java)

        // When "find_crumbs" is missing this is null and the header text is left empty.
        val crumbs = arguments?.getString("find_crumbs")
        view.findViewById<TextView>(R.id.tvSearchCats).text = crumbs

        databind()
    }

    private fun databind() {

        // Learner rows fill positions 0 to size-1 of the shared list, and one extra footer row
        // sits at position size.
        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                // The view type is a layout id, so the footer layout id returned by
                // getItemViewType selects the footer holder.
                return if(viewType == R.layout.learners_fee_list_item_footer){
                    LearnerFeeListViewHolderFooter(view)
                }else {
                    LearnerFeeListViewHolder(view)
                }

            }

            override fun onItemClick(position: Int, view: View, obj: Learner) {
                when (view.id) {
                    R.id.chk_learner -> {
                        //make indicator field value equal to check box status
                        obj.fee_indicator = (view as CheckBox).isChecked.toInt()
                        // Set on every checkbox click, ticked or not; it throws if the
                        // "select_month" argument is absent.
                        obj.effective_fee_date = arguments?.getString("select_month")!!
                    }

                    R.id.tv_pointer -> {
                        // open the learner's payment record
                        DataManager.learnerInstance.id = obj.id
                        getPaymentRecord()

                    }

                }

            }

            override fun getItemCount(): Int {
                // For example, 3 learners give 4 rows, and position 3 is the footer.
                return super.getItemCount()+1 //+1 for the footer
            }

            override fun getItemViewType(position: Int): Int {
                // Compared against the shared list's current size, so that list must not change
                // size while the adapter shows it unless the adapter is told.
                if(position == DataManager.learnerSearchResults.size){
                    return R.layout.learners_fee_list_item_footer
                }


                return super.getItemViewType(position)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val size = DataManager.learnerSearchResults.size


                // Only real learner positions go to the base binder, because the footer position
                // has no Learner behind it.
                if(position < size){
                    super.onBindViewHolder(holder, position)
                    val cb = holder.itemView.findViewById<CheckBox>(R.id.chk_learner)

                    // In read-only mode the checkboxes are disabled, so fee_indicator cannot
                    // change; a missing "edit_mode" argument throws.
                    cb.isEnabled = arguments?.getBoolean("edit_mode")!!
                }
                else{
                    val btnSubmit = holder.itemView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnSubmit)
                    val isEnabled = arguments?.getBoolean("edit_mode")!!
                    if(isEnabled ) {
                        btnSubmit.visibility = View.VISIBLE
                        btnSubmit.setOnClickListener {
                           showConfirmationDialog()
                        }
                    }else{
                        btnSubmit.visibility = View.GONE
                        // The listener is cleared as well as hidden, so a reused footer view
                        // cannot submit while not in edit mode.
                        btnSubmit.setOnClickListener(null)
                    }


                }

            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.learners_fee_list_item
            }
        }
        // requireView means databind is only valid once the view exists, which is why
        // onViewCreated calls it.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_learners_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        recyclerView.adapter = adapter
    }



    // open the learner's details
    private fun displayLearner(learnerId: String) {
        val newFragment = ViewLearnerStep3Fragment()
        val mBundle = Bundle()
        mBundle.putString("learner_id", learnerId)
        newFragment.arguments = mBundle
        HomeScreen.getHomeScreen()?.loadPage(newFragment)
    }

    internal fun showConfirmationDialog() {
        val layoutInflaterAndroid =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflaterAndroid.inflate(R.layout.my_learners_fees, null)
        val context = activity!!
        val dialogBox = Dialog(context)

        val btnBack = dialogView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnBack)
        val btnConfirm = dialogView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnConfirm)
        val chkConfirm = dialogView.findViewById<CheckBox>(R.id.chk_confirm)


        val dialogText = dialogView.findViewById<TextView>(R.id.tv_attendance_confirm_notes)
        val sb = StringBuilder()

        // For example, with three learners of whom two are ticked, with fees 150 and 200, the text
        // reads "Fees Recorded: 2 Total Amount: R350".
        val totalRecorded =DataManager.learnerSearchResults.count{ it.fee_indicator == 1}
        var total = 0
      DataManager.learnerSearchResults.forEach {
            if (it.fee_indicator == 1) {
                total+=it.enrolled_fees
            }
        }

        sb.append("Fees Recorded: ${totalRecorded}  Total Amount: R${total} ").appendln()

        dialogText.text = sb.toString()

        //Cancel Button
        btnBack.setOnClickListener {
            dialogBox.dismiss()
        }
        //Confirm Button
        btnConfirm.setOnClickListener {

            // Recording goes ahead only after the acknowledgement box is ticked; otherwise a toast
            // is shown and the dialog stays open.
            if (!chkConfirm.isChecked) {
                Toast.makeText(activity, getString(R.string.please_read_and_tick_the_above_checkbox), Toast.LENGTH_SHORT).show()
            } else {
                dialogBox.dismiss()
                recordFees()

            }
        }


        // These parameters ask for full-screen size, but the setLayout call after them sets the
        // height to WRAP_CONTENT, so the dialog ends up full width and only as tall as its
        // content.
        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(dialogBox.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER

        // A window feature must be requested before setContentView, so this order is required.
        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBox.setContentView(dialogView)
        // Not cancelable, so the back key and outside taps do nothing and only the two buttons
        // close it.
        dialogBox.setCancelable(false)
        dialogBox.window?.attributes = wmlp
        dialogBox.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialogBox.show()
    }

    internal fun showSuccessDialog() {
        val layoutInflaterAndroid =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflaterAndroid.inflate(R.layout.enrol_learner_step6, null)
        val context = activity!!
        val dialogBox = Dialog(context)

        val btnOk = dialogView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        val tvText = dialogView.findViewById<TextView>(R.id.tv_welldone_message)

        tvText.setText("Learner fees have been successfully recorded")
        //Close Button
        btnOk.setOnClickListener {
            dialogBox.dismiss()

            // Pops every back-stack entry down to and including the one named "Fees", which
            // returns the user to the screen before the fees flow began.
            activity?.supportFragmentManager?.popBackStack("Fees", FragmentManager.POP_BACK_STACK_INCLUSIVE)

        }

        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(dialogBox.window?.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.gravity = Gravity.CENTER

        dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogBox.setContentView(dialogView)
        dialogBox.setCancelable(false)
        dialogBox.window?.attributes = wmlp
        dialogBox.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialogBox.show()
    }
    private fun recordFees() {

        // Throws if the shared school instance has no id.
        val schoolId = DataManager.schoolInstance.id!!.toInt()
        // The repository is given a copy of every listed learner, ticked or not, so clearing the
        // shared list in the callback does not touch this list.
        val payments = DataManager.learnerSearchResults.toList()
        val dialog = activity?.showloader()
        // Repository work runs off the main thread; only the success dialog is posted back to the
        // UI thread.
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.getLearnerRepository().recordLearnerFees(schoolId, payments) {
                // The shared results are replaced with an empty list once the repository callback
                // runs, after a successful recording.
                DataManager.learnerSearchResults = ArrayList<Learner>()
                activity?.runOnUiThread {
                    showSuccessDialog()
                }
            }
            // The loader is dismissed from the worker thread as soon as recordLearnerFees returns.
            dialog?.dismiss()

        }

    }

    internal fun getPaymentRecord() {
        // Relies on the caller having already set DataManager.learnerInstance.id to the learner
        // whose payment record should be shown.
        val newFragment = ViewPaymentRecordFragment()
        HomeScreen.getHomeScreen()?.loadPage(newFragment)
    }

}
