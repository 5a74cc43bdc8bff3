/*
 * Shows the results of a teacher assessment. It turns the rating labels in the responses passed
 * through the fragment arguments into marks, averages them into a percentage for each development
 * area and an overall score, and lists the areas. Tapping an area opens the step-2 breakdown.
 * After binding, it asks the assessment repository whether a shared result already exists and sets
 * the share button from the answer. The fragment's arguments bundle is read throughout, is written
 * to before the next screen opens, and is handed on to that screen.
 */
package za.org.zalvatro.fragments.MyStaff.AssessTeacher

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
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.holders.RunTeacherAssessment1

/**
 * Acts as its own click listener for the submit and share buttons, which are registered in
 * onViewCreated.
 */
class AssessmentResultStep1Fragment : Fragment(), View.OnClickListener {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.assessment_result_step1, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        // The "staff_id" argument is required; the !! throws if it is absent. The lookup runs
        // after databind, so the share button's final state comes from the repository callback.
        fetchAssessmentResults(arguments?.getString("staff_id")!!)

        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnShare).setOnClickListener(this)
    }

    /**
     * In read-only mode, submit only navigates back; otherwise it opens the completion dialog.
     * Share does something only when the build flavor matches GIRAFFE.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnSubmit -> {
                if (arguments?.getBoolean("read_only") == true) {
                    activity?.onBackPressed()
                } else {
                    saveAssessmentSummary()
                }

            }

            za.org.zalvatro.meerkat.R.id.btnShare-> {
                if(BuildFlavor.GIRAFFE.apply() == BuildConfig.FLAVOR) {
                    saveShareAssessment()
                }
            }
        }
    }

    private fun databind() {

        // Read-only mode swaps the editable comment box for a plain text view and relabels submit
        // as back.
        if (arguments?.getBoolean("read_only") == true) {
            requireView().findViewById<EditText>(R.id.txtComments).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvComments).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btnSubmit).text = getString(R.string.back)
        }

        // The share button is removed on builds whose flavor name differs from GIRAFFE's value.
        if(BuildFlavor.GIRAFFE.apply() != BuildConfig.FLAVOR) {
            requireView().findViewById<TextView>(R.id.btnShare).visibility = View.GONE
        }

        // Both comment views are hidden afterwards, whatever the mode, so the visibility set in
        // the read-only branch does not last.
        requireView().findViewById<EditText>(R.id.txtComments).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvComments).visibility = View.GONE

        //1. retrieve the responses previously saved
        val assessmentResponses =
            arguments?.getParcelableArray("assessment_responses")?.toMutableList() as List<AssessmentResponse>

        // get the staff for the selected id
        val staff =
            DataManager.staffSearchResults.find { it.id == arguments?.getString("staff_id") }

        // assign marks to each response
        val responseMarksMap = mapOf(
            getString(R.string.excellent) to 3,
            getString(R.string.proficient) to 2,
            getString(R.string.needs_improvement) to 1,
            getString(R.string.not_satisfactory) to 0
        )
        // Labels are matched against the localized strings, so any response text not among the
        // four scores 0, the same as "not satisfactory".
        assessmentResponses.forEach { response ->
            response.marks = responseMarksMap[response.response] ?: 0
        }

        // 2. get total marks and percentage
        // group responses by development_area_id
        // Step 2: group responses by dev area
        val responsesGroupedByArea = assessmentResponses.groupBy {
            // groupBy compares these keys with equals, so each distinct id and name pair becomes
            // its own group.
            DevelopmentAreaKey(
                it.development_area_id,
                it.development_area_name
            )
        }

        // for each group, calculate the total percentage
        val assessmentAreaSummaryList = responsesGroupedByArea.map { (areaKey, responses) ->
            val total = responses.sumOf { it.marks }
            // Each response can earn at most 3 marks. For example, marks 3, 2, 2 and 1 give a
            // total of 8 out of a possible 12. That is 66.67%, and toInt truncates it to 66.
            // Groups are never empty, so possible is never zero.
            val possible = responses.size * 3
            val percentage = ((total.toFloat() / possible) * 100).toInt()

            AssessmentAreaSummary(
                development_area_id = areaKey.id,
                development_area_name = areaKey.name,
                total_percentage = percentage
            )
        }

        // display data
        requireView().findViewById<TextView>(R.id.tvTeacherName).text =
            "${staff?.first_name} ${staff?.last_name}"
        requireView().findViewById<TextView>(R.id.tv_assessment_date).text = Utils.today()
        requireView().findViewById<TextView>(R.id.tvComments).text =
            arguments?.getString("assessment_comment")
        requireView().findViewById<EditText>(R.id.txtComments).setText(
            arguments?.getString("assessment_comment"))

        // This is an unweighted mean of the area percentages, so an area with two questions counts
        // as much as one with ten. For areas at 66 and 100 it gives 83. A value of 5 is padded to
        // "05". With no responses, average() is NaN, which toInt turns into 0, shown as "00".
        val overallScore = assessmentAreaSummaryList.map { it.total_percentage }.average()
            .toInt().toString().padStart(2, '0')
        requireView().findViewById<TextView>(R.id.tv_overall_score).text =
            "${overallScore}%"


        // "00" appears both when there are no responses and when the truncated mean is below 1.
        // Either way the score reads "0%" and the not-assessed message and its divider are shown.
        if(overallScore == "00") {
            requireView().findViewById<TextView>(R.id.tv_overall_score).text = "0%"
            requireView().findViewById<TextView>(R.id.btn_show_not_assessed_message).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.tv_line).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.btn_show_not_assessed_message).text = "You have not yet been assessed"

        } else {
            requireView().findViewById<TextView>(R.id.btn_show_not_assessed_message).visibility = View.GONE
            requireView().findViewById<View>(R.id.tv_line).visibility = View.GONE
        }
        // Each row uses the same layout and holder. The click handler filters the full response
        // list down to the tapped area before opening the breakdown.
        val adapter = object :
            RecyclerViewAdapter<AssessmentAreaSummary>(assessmentAreaSummaryList) {
            override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                return R.layout.run_teacher_assessment_list_item2
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return RunTeacherAssessment1(view)
            }

            override fun onItemClick(position: Int, view: View, item: AssessmentAreaSummary) {
                val responsesAreaWise =
                    assessmentResponses.filter { it.development_area_id == item.development_area_id }

                fetchAssessmentBreakup(
                    responsesAreaWise,
                    item.development_area_id,
                    item.development_area_name
                )
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter
    }

    /**
     * Builds a shared-assessment record of the teacher type for this staff member, tagged with the
     * current user's role. The fields passed as null are not filled here.
     */
    private fun saveShareAssessment() {

        val staffId = arguments?.getString("staff_id")

        val assessmentResponse = SharedAssessmentResponse(
            null,
            AssessmentType.TEACHER.apply(),
            staffId,
            CurrentUser.role_id,
            null
        )

        // The loader is created on the UI thread before the worker starts and dismissed back on
        // the UI thread. The confirmation dialog is shown once the save call returns; the empty
        // callback means its result is not looked at here.
        val bar = activity?.let { showloader(it) }
        thread {
            DataFacade(activity as Context).assessmentRepository
                .saveSharedStaffAssessment(assessmentResponse) {}
            activity?.runOnUiThread {
                bar?.dismiss()
                showAssessmentSharedConfirmationDialog()
            }
        }
    }

    /**
     * The area's responses, id and name are written into this fragment's own arguments bundle, and
     * that same bundle becomes the step-2 arguments. Step 1 therefore keeps these keys after the
     * page switch as well.
     */
    private fun fetchAssessmentBreakup(
        assessmentResponses: List<AssessmentResponse>,
        areaId: Int,
        areaName: String?
    ) {
        val fragment = AssessmentResultStep2Fragment()

        arguments?.putParcelableArray(
            "staff_assessment_responses_by_area",
            assessmentResponses.toTypedArray()
        )
        arguments?.putInt("filter_area", areaId)
        arguments?.putString("filter_area_name", areaName)

        fragment.arguments = this.arguments

        // The page is loaded under the name "Assessment"; the close button in the completion
        // dialog pops back by that same name.
        HomeScreen.homeScreen?.loadPage(fragment, "Assessment")
    }

    /**
     * Only shows the completion dialog; no data is written along this path.
     */
    private fun saveAssessmentSummary() {
        showConfirmationDialog()
    }

    private fun showConfirmationDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.assess_learner_step9, null)

        val dialog = Dialog(requireActivity())

        val btnClose = view.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        val btnAnother = view.findViewById<Button>(R.id.btnAnother)
        val txtMessage = view.findViewById<TextView>(R.id.tv_message)

        val teacher = DataManager.staffSearchResults.find {
            it.id == arguments?.getString("staff_id")}
        val name = "${teacher?.first_name} ${teacher?.last_name}"

        // trim drops the stray space when one of the name parts is empty.
        txtMessage.text =
            getString(R.string.assessment_complete_for_learner, name.trim())

        btnAnother.text = getString(R.string.assess_another_teacher)

        btnAnother.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Inclusive pop, so the entry with id 4 is popped as well.
                activity?.supportFragmentManager?.popBackStack(4, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

        })
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Pops back to the entry named "Assessment" and removes it as well, leaving the
                // assessment flow.
                activity?.supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        })

        //now that the dialog is set up, it's time to show it
        val layoutParams = WindowManager.LayoutParams()
        // The dialog's current window attributes are copied before the size and gravity are
        // overridden. The later setLayout then replaces the height with WRAP_CONTENT.
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        // The dialog cannot be cancelled, so it closes only through its buttons.
        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

     /**
      * Reuses the completion layout for the share confirmation, with the "assess another" button
      * hidden so that only close remains.
      */
     internal fun showAssessmentSharedConfirmationDialog() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.assess_learner_step9, null)

        val dialog = Dialog(requireActivity())

        val btnClose = view.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        val btnAnother = view.findViewById<Button>(R.id.btnAnother)
        val txtMessage = view.findViewById<TextView>(R.id.tv_message)

        val teacher = DataManager.staffSearchResults.find {
            it.id == arguments?.getString("staff_id")}
        val name = "${teacher?.first_name} ${teacher?.last_name}"

        txtMessage.text =
            getString(R.string.assessment_shared_message, name.trim())

        btnAnother.text = getString(R.string.assess_another_teacher)

        btnAnother.visibility = View.GONE
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closing the dialog marks the share button as done and disables it, so the result
                // cannot be shared twice from this screen.
                requireView().findViewById<TextView>(R.id.btnShare).text = "Result Shared"
                requireView().findViewById<TextView>(R.id.btnShare).isEnabled = false
                dialog.dismiss()
            }
        })

        //now that the dialog is set up, it's time to show it
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        dialog.setCancelable(false)
        dialog.window?.attributes = layoutParams
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    /**
     * Any existing shared record for this staff member disables the share button. An empty result
     * turns it back on.
     */
    private fun fetchAssessmentResults(staff_id: String) {
        val dataFacade = DataFacade(activity as Context)
        dataFacade.assessmentRepository.getSharedStaffAssessmentResponse(staff_id) { data->
            if (data.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.btnShare).text = "Result Shared"
                requireView().findViewById<TextView>(R.id.btnShare).isEnabled = false
            } else {
                requireView().findViewById<TextView>(R.id.btnShare).isEnabled = true
            }
        }
    }
}
