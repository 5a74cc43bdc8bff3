/*
 * Shows a learner's assessment results as a percentage per development area, loads and saves one
 * overall comment, and opens the area detail, download and confirmation screens. All input comes
 * from the fragment arguments: the response array, learner_id, previous_age_group, is_read_only,
 * age_group_id, assessment_id and archive_id. onViewCreated sets read-only or editable mode, then
 * databind resolves the learner and fills the list, and getAssessmentComment fetches the comment
 * on a worker thread. The order matters because getAssessmentComment and saveAssessmentComment
 * read learner.id, which only databind sets. fetchAssessmentResult and
 * fetchCompetenciesAssessmentResult build responses for an earlier age group and open a read-only
 * copy of this same fragment.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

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

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.AssessLearner.LearnersListFragment
import za.org.zalvatro.holders.LearnerAssessmentResultViewHolder

/**
 * Handles its own button clicks as the View.OnClickListener registered in onViewCreated.
 */
class ViewLastAssessmentStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Placeholder until databind replaces it with the learner whose id matches the learner_id
     * argument.
     */
    var learner = Learner()
    /**
     * Replaced by the fetched comment; its id goes into the save request so the save refers to the
     * loaded comment record.
     */
    var commentData = AssessmentComments()
    /**
     * Filled by fetchAssessmentResult and then fetchCompetenciesAssessmentResult, so it holds both
     * question sets before it is passed on.
     */
    private var assessment_result_responses: MutableList<AssessmentResponse> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the step-3 results layout, which holds the comment field, the buttons and the
        // rvResult list that the later methods look up.
        return inflater.inflate(R.layout.view_assessment_results_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Determine if primary button should be shown based on read-only state
        val isReadOnly = arguments?.getBoolean("is_read_only") as Boolean

        if (isReadOnly) {
            // Lock the comment and hide primary button in read-only mode
            val commentEdit = requireView().findViewById<EditText>(R.id.tv_comment)
            commentEdit.isEnabled = false
            val submitBtn = requireView().findViewById<TextView>(R.id.btnSubmit)
            submitBtn.visibility = View.GONE
        } else {
            // Show primary action button in regular mode
            val commentEdit = requireView().findViewById<EditText>(R.id.tv_comment)
            commentEdit.isEnabled = true
            val submitBtn = requireView().findViewById<TextView>(R.id.btnSubmit)
            submitBtn.visibility = View.VISIBLE

            // In editable mode the note, the divider view and the Previous button are also hidden,
            // not just re-enabled controls.
            val tv_note = requireView().findViewById<TextView>(R.id.tv_note)
            tv_note.visibility = View.GONE

            val viewId = requireView().findViewById<View>(R.id.viewid)
            viewId.visibility = View.GONE

            val btnPrevious = requireView().findViewById<TextView>(R.id.btnPrevious)
            btnPrevious.visibility = View.GONE
        }

        // databind must run first: it sets learner, whose id getAssessmentComment reads with a
        // non-null assertion.
        databind()
        getAssessmentComment(view)
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSubmit).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnDownload).setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        val previous_age_group: Int = arguments?.getInt("previous_age_group") as Int
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            // Saving happens only when formValid accepts the comment field; otherwise nothing is
            // sent.
            R.id.btnSubmit -> if (formValid()) saveAssessmentComment()
            R.id.btnDownload -> {
                openDummy()
            }
        }
    }

    private fun openDummy() {
        // The array is cast to a mutable list; a missing array makes the cast fail.
        var learner_assessment_responses: MutableList<AssessmentResponse> = arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as MutableList<AssessmentResponse>
        var learner_id: String? = getArguments()?.getString("learner_id")
        var previous_age_group: Int = getArguments()?.getInt("previous_age_group") as Int
        val fragment = ViewLastAssessmentDummy()
        val bundle = Bundle()
        bundle.putString("learner_id", learner_id)
        // Passes the comment exactly as typed, whether or not it has been saved.
        bundle.putString("comment", requireView().findViewById<EditText>(R.id.tv_comment).text.toString())
        bundle.putParcelableArray("learner_assessment_responses", learner_assessment_responses.toTypedArray())
        bundle.putInt("previous_age_group", previous_age_group)
        fragment.arguments = bundle
        HomeScreen.getHomeScreen()?.loadPage(fragment)
    }

    private fun formValid(): Boolean {
        // Runs validate on the comment EditText with a non-empty predicate and the required-field
        // message.
        return (validate(
            requireView().findViewById<EditText>(R.id.tv_comment),
            getString(R.string.this_field_is_required)
        ) { it.isNotEmpty() })
    }


    private fun databind() {
        // Retrieve the passed data
        val responses: MutableList<AssessmentResponse> = arguments?.getParcelableArray("learner_assessment_responses")?.toMutableList() as MutableList<AssessmentResponse>

        // Retrieve previous age group
        val previous_age_group: Int = arguments?.getInt("previous_age_group") as Int
        // Throws if no cached search result has the learner_id from the arguments.
        learner = DataManager.Factory.getLearnerSearchResults().firstOrNull { it.id == getArguments()?.getString("learner_id") }!!

        // Retrieve learner-specific details
        var learner_class: ClassInfo? = null
        var age_group: AgeGroupInfo? = null
        // Age group and class are looked up by the learner's own ids; a missing match leaves the
        // label null.
        age_group = DataManager.Factory.getAgeGroupInfoList().firstOrNull { it.id == learner.age_group_id }
        learner_class = DataManager.Factory.getClassInfoList().firstOrNull { it.id == learner.class_id }
        // Verify the previous age group to display
        if (previous_age_group > 0) {
            // A positive previous_age_group overrides the learner's current age group, so an
            // earlier assessment shows the group it was taken in; 0, the getInt default, keeps the
            // current one.
            age_group = DataManager.Factory.getAgeGroupInfoList().firstOrNull { it.id == previous_age_group }
        }
        // Define mapping from response codes to marks
        val responseCodes = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )

        // Assign marks to learner's assessment responses
        responses.forEach { response -> response.marks = responseCodes[response.response] ?: 0 }

        // Group responses by development area and calculate averaged summaries
        val groupedAssessmentResponses = responses.groupBy { DevelopmentAreaKey(it.development_area_id, it.development_area_name) }
        // Each area's percentage is its marks over the maximum of 2 per response; for Yes,
        // Developing and No the result is 3 / 6 * 100 = 50, and for Yes, Yes, Developing it is 5 /
        // 6 * 100 = 83.33, which is cut to 83. groupBy makes no empty group, so the divisor is
        // never zero.
        val learnerSummary: List<AssessmentAreaSummary> = groupedAssessmentResponses.map { (key, response) ->
            AssessmentAreaSummary(key.id, key.name, (response.sumOf { it.marks }.toFloat() / (response.size * 2) * 100).toInt())
        }

        // Set completion text based on response availability
        requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Completed on"

        // Configure date display for assessment completion
        var formattedDate = ""
        // The date shown is created_at from the last response in list order that has one, not the
        // latest by time.
        if (responses.isNotEmpty()) {
            val validResponses = responses.filterNot { it.created_at.isNullOrEmpty()}
            if(validResponses.isNotEmpty()){
                formattedDate = validResponses.last().created_at ?: ""
            }
        }
        // Both an empty list and one where no response has a date give the not-started text.
        if (responses.isEmpty() || formattedDate.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Not Started"
        }
        requireView().findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(formattedDate)

        // Update assessment details and learner information on the UI
        requireView().findViewById<TextView>(R.id.tv_age_group).text = age_group?.label
        requireView().findViewById<TextView>(R.id.tv_class).text = learner_class?.name
        // Adjust display if previous age group is in use
        if (previous_age_group > 0) {
            // The class is the learner's current one, so it is blanked when an earlier age group's
            // results are shown.
            requireView().findViewById<TextView>(R.id.tv_class).text = ""
        }
        requireView().findViewById<TextView>(R.id.tv_learner_name).text="${learner.first_name} ${learner.last_name}"
        // Set up the RecyclerView to display learner summaries and handle item clicks
        val rvRecyclerViewAdapter = object : RecyclerViewAdapter<AssessmentAreaSummary>(learnerSummary) {
            override fun onItemClick(position: Int, view: View, obj: AssessmentAreaSummary) {
                // A tap passes every response of that area, taken from the full list, to the
                // detail screen.
                val areaWiseResponses = responses.filter { it.development_area_id == obj.development_area_id }
                fetchAssessmentSummaryAreaWise(areaWiseResponses, obj.development_area_id, obj.development_area_name)
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerAssessmentResultViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                return R.layout.assest_learner_screen_26_row
            }
        }

        // Link adapter to RecyclerView
        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter = rvRecyclerViewAdapter
    }


    /*** Open the results of one development area. ***/
    private fun fetchAssessmentSummaryAreaWise(
        responses_area_wise: List<AssessmentResponse>,
        assessment_area_id: Int,
        assessment_area_name: String
    ) {
        val fragment = ViewLastAssessmentStep2Fragment()
        // Writes into this fragment's own arguments and hands the same Bundle to step 2, so step 2
        // also gets learner_id, is_read_only and the other keys, and they stay in this fragment's
        // Bundle afterwards.
        arguments?.putParcelableArray("learner_assessment_responses_by_area", responses_area_wise.toTypedArray())
        getArguments()?.putInt("filter_area",assessment_area_id)
        getArguments()?.putString("filter_area_name",assessment_area_name)
        fragment?.arguments = getArguments()
        HomeScreen.getHomeScreen()?.loadPage(fragment)
    }

    private fun saveAssessmentComment() {
        // The loader is dismissed on the worker thread right after saveAssessmentComment returns;
        // the confirmation dialog is posted to the UI thread from its callback.
        val dialog = activity?.showloader()
        val age_group_id : Int = getArguments()?.getInt("age_group_id") as Int
        val assessment_id :Int = getArguments()?.getInt("assessment_id") as Int
        // Sends the loaded comment's id, the learner id, the current text and the age_group_id
        // argument; assessment_id goes as a separate parameter.
        val comments = AssessmentComments(id= commentData.id, learner_id = learner.id!!, comments= requireView().findViewById<EditText>(R.id.tv_comment).text.toString(), age_group_id =age_group_id)
        thread {
            with(DataFacade(activity).assessmentRepository) {
                saveAssessmentComment(comments, assessment_id) {
                    activity?.runOnUiThread {
                        showConfirmationDialog()
                    }
                }
                dialog?.dismiss()
            }
        }
    }

    private fun getAssessmentComment(view: View) {
        val dialog = activity?.showloader()
        val age_group_id : Int = getArguments()?.getInt("age_group_id") as Int
        val assessment_id :Int = getArguments()?.getInt("assessment_id") as Int
        // archive_id, assessment_id and age_group_id all fall back to 0 when absent from the
        // arguments.
        val assessment_archive_id : Int = getArguments()?.getInt("archive_id") as Int
        thread {
            with(DataFacade(activity).assessmentRepository) {
                getAssessmentComment(
                    learner.id!!,
                    "",
                    "",
                    assessment_id,
                    age_group_id,
                    assessment_archive_id,
                    callback = {

                        activity?.runOnUiThread {

                            // Overwrites commentData so a later save carries the fetched comment's
                            // id.
                            commentData = it
                            val commentTextView = view.findViewById<View>(R.id.tv_comment) as EditText
                            println(commentData.comments)
                            if (commentData != null || commentTextView != null) {
                                // A null comment clears the field rather than keeping earlier
                                // text.
                                commentTextView.setText(commentData.comments ?: "")
                            }
                        }
                    }
                )
            }
            // Dismissed on the worker thread after getAssessmentComment returns.
            dialog?.dismiss()
        }
    }

    /*** SHOW CONFIRMATION DIALOG. ***/
    private fun showConfirmationDialog() {
        val layoutInflaterAndroid =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflaterAndroid.inflate(R.layout.assess_learner_step9, null)
        val dialog = Dialog(activity!!)
        val btnClose = mView.findViewById(R.id.btnClose) as Button
        val btnAnother = mView.findViewById(R.id.btnAnother) as Button
        val tv_message = mView.findViewById(R.id.tv_message) as TextView
        var learners_string = StringBuilder()
        // Ids are deduplicated, and names come from the cached search results, so ids with no
        // cached learner are left out; ids "a", "b", "a" give two names joined as "Ann Lee, Bob
        // Ng".
        val assessLearners = arguments?.getStringArray("assessment_learners")?.distinct()
        var learners = DataManager.Factory.getLearnerSearchResults().filter{assessLearners?.contains(it.id) == true}
        for (item in learners) {
            var learner_name = item.first_name + " " + item.last_name
            if (learners_string.isNotEmpty()) learners_string.append(", ")
            learners_string.append(learner_name.trim())
        }

        tv_message.text = getString(R.string.assessment_complete_for_learner, learners_string)
        btnAnother.setOnClickListener {
            dialog.dismiss()
            var fragment = LearnersListFragment()
            // Puts the learner's age group into this fragment's shared arguments, then passes that
            // Bundle to the learners list, which is loaded under the "Assessment" tag.
            arguments?.putInt("age_group_id", learner.age_group_id!!)
            fragment?.arguments = arguments
            HomeScreen.getHomeScreen()?.loadPage(fragment,"Assessment")
        }
        btnClose.setOnClickListener {
            dialog.dismiss()
            // Pops the back stack down to and including the "Assessment" entry, leaving the
            // assessment flow.
            activity?.supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Copies the window attributes so only width, height and gravity change.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        // Android requires the feature request before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(mView)
        // The dialog cannot be dismissed by back or an outside tap, so one of its two buttons must
        // be used.
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        // Runs after the attributes are set, so the final height is WRAP_CONTENT, not
        // MATCH_PARENT.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    private fun fetchAssessmentResult() {
        // Targets the previous age group: a learner in group 3 gives 2, while group 1 gives 0,
        // which is raised to 1. A null age group or id throws.
        val age_group_id: Int = learner.age_group_id!!-1
        val learner_id: String = learner.id!!

        val new_age_group_id = if(age_group_id==0) 1 else age_group_id
        // Clears earlier results so repeated runs do not stack duplicates.
        this.assessment_result_responses = mutableListOf()
        val dialog = activity?.showloader()
        thread {
            with(DataFacade(activity).assessmentRepository) {

                // Retrieve assessment questions for the specified age group
                getLearnerAssessmentQuestions(new_age_group_id, null, 0) { assessmentQuestions ->

                    // Retrieve assessment responses based on provided criteria
                    getLearnerAssessmentResponses(new_age_group_id, null, 0, 0, listOf(learner_id)) { assessmentResponses ->

                        // Map assessment questions to responses
                        assessmentQuestions.forEach { question ->

                            assessment_result_responses.add(AssessmentResponse(
                                question.development_area_id,question.development_area_name, learner_id,
                                null, null, question.question_id, question.question_text,
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.response.toSafeString(),
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.comment.toSafeString(),
                                0,
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.created_at.toSafeString(),
                                ""
                            ))

                        }
                        // Competency questions are appended next, started from the UI thread; that
                        // method is also what opens the results screen.
                        activity?.runOnUiThread {
                            fetchCompetenciesAssessmentResult()
                        }
                    }
                }
                // Dismissed once getLearnerAssessmentQuestions returns, on the worker thread.
                dialog?.dismiss()
            }

        }
    }

    /**
     * Adds the competency questions for the same earlier age group to assessment_result_responses.
     */
    private fun fetchCompetenciesAssessmentResult() {
        val age_group_id: Int = learner.age_group_id!!-1
        val learner_id: String = learner.id!!

        val new_age_group_id = if(age_group_id==0) 1 else age_group_id

        thread {
            with(DataFacade(activity).assessmentRepository) {

                // Retrieve assessment questions for the specified age group
                getCompetenciesLearnerAssessmentQuestions(new_age_group_id, 0) { assessmentQuestions ->

                    // Retrieve assessment responses based on provided criteria
                    getCompetenciesLearnerAssessmentResponses(new_age_group_id,  0, 0, listOf(learner_id)) { assessmentResponses ->

                        // Map assessment questions to responses
                        assessmentQuestions.forEach { question ->

                            assessment_result_responses.add(AssessmentResponse(
                                question.development_area_id,question.development_area_name, learner_id,
                                null, null, question.question_id, question.question_text,
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.response.toSafeString(),
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.comment.toSafeString(),
                                0,
                                assessmentResponses.firstOrNull { it.question_id == question.question_id }?.created_at.toSafeString(),
                                ""
                            ))

                        }
                    }

                    //Go to Last Assessment STEP1 Screen
                    var fragment = ViewLastAssessmentStep1Fragment()
                    // The new instance opens read-only and passes the adjusted group as
                    // previous_age_group, so databind shows that group's label and blanks the
                    // class.
                    var bundle = Bundle()
                    bundle.putInt("previous_age_group",new_age_group_id)
                    bundle.putBoolean("is_read_only", true)
                    bundle.putString("learner_id",learner_id)
                    // The array holds whatever assessment_result_responses contains when this line
                    // runs inside the questions callback.
                    bundle.putParcelableArray("learner_assessment_responses", assessment_result_responses.toTypedArray())
                    fragment.arguments = bundle
                    HomeScreen.getHomeScreen()?.loadPage(fragment)
                }
            }

        }
    }


}
