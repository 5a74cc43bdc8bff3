/*
 * Shows the assessment questions of one template for the current school and lets the user answer
 * and save them. On view creation, stored responses are fetched on a background thread, and
 * autoResponses builds one response per question and school id into the shared responses list.
 * databind then posts a nested RecyclerView: one row per question, each holding an inner list
 * whose radio buttons and text fields write straight into those response objects. The Done button
 * appears only after databind, and saving copies comment fields back into the same list before
 * sending the non-empty responses and showing a confirmation dialog.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.TEMPLATE_TYPES
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.School

class TemplateQuestionsListFragment: Fragment(), View.OnClickListener {

    /**
     * Shared by autoResponses, both adapters and saveAssessment. It is ordered question-major,
     * school-minor: with questions q1, q2 and school ids a, b it holds q1a, q1b, q2a, q2b. The row
     * widgets edit these objects in place.
     */
    private val responses = mutableListOf<AssessmentResponse>()
    private var questions = emptyList<AssessmentQuestion>()
    /**
     * Refilled by databind with only the current school, so each question row shows one school
     * entry.
     */
    private var schools = mutableListOf<School>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.questions_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bundle.getInt gives 0 when the key is absent. If arguments itself is null, the !! on the
        // next use throws.
        var templateId: Int? = arguments?.getInt("template_type")
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_screen_nav ).apply {
            text = TEMPLATE_TYPES[templateId!!]
        }

        // Hidden until databind runs on the UI thread, so neither Back nor save can be pressed
        // before responses and the list exist.
        requireView().findViewById<Button>(R.id.btnDone ).apply {
            visibility = View.GONE
        }

        fetchAssessmentBreakup()

        // Only the label changes here; onClick checks the same flag to choose between going back
        // and saving.
        if ( arguments?.getBoolean("read_only") == true ) {
            requireView().findViewById<Button>(R.id.btnDone ).apply {
                text = "Back"
            }
        }

        requireView().findViewById<Button>(R.id.btnDone ).apply {
            this.setOnClickListener(this@TemplateQuestionsListFragment)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.btnDone -> {
                if ( arguments?.getBoolean("read_only") == true ) {
                    activity?.apply {
                        onBackPressed()
                    }
                } else {
                    saveAssessment()
                }
            }
        }
    }

    /**
     * Each stored result is matched on both question_id and school_id, and the first match
     * supplies response and comment. If the school id array is missing, no responses are built. A
     * missing question array makes the cast fail.
     */
    internal fun autoResponses(results: List<AssessmentResponse>) {
        var schoolIds = arguments?.getStringArray("assessment_schools")
        questions = (arguments?.getParcelableArray("assessment_questions"))?.toMutableList() as List<AssessmentQuestion>
        responses.clear()

        for ( question in questions ) {
            if ( schoolIds != null ) {
                for (schoolId in schoolIds) {
                    responses.add(
                        AssessmentResponse(
                            development_area_name = question.development_area_name,
                            school_id = schoolId,
                            question_id = question.question_id,
                            response = results.filter { it.question_id == question.question_id && it.school_id == schoolId }
                                .firstOrNull()?.response.toSafeString(),
                            comment = results.filter { it.question_id == question.question_id && it.school_id == schoolId }
                                .firstOrNull()?.comment.toSafeString(),
                            answer_type = question.answer_type
                        )
                    )
                }
            }
        }
    }

    /**
     * Must run on the UI thread after autoResponses, because the adapters read questions and
     * responses when they bind. It needs the fragment to still be attached, since activity!!
     * throws otherwise.
     */
    internal fun databind() {
        val assessment_area = arguments?.getParcelable<AssessmentArea>("assessment_area")

        schools.clear()
        schools.add(
            School(
                DataManager.Factory.getSchoolInstance().id,
                DataManager.Factory.getSchoolInstance().name
            )
        )
        val context = activity!!
        val questionListAdapter = AssessmentQuestionAdapter(context, questions, schools)
        requireView().findViewById<RecyclerView>(R.id.rv_questions_list).apply {
            adapter = questionListAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.rv_questions_list).apply {
            isNestedScrollingEnabled = false
        }

        requireView().findViewById<TextView>(R.id.tv_development_area).apply {
            text = assessment_area?.development_area_name
        }

        requireView().findViewById<Button>(R.id.btnDone ).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Only rows currently laid out as children of the RecyclerView have their comment fields read.
     * Responses for rows that are off screen keep the comment held in the response object.
     */
    private fun saveAssessment() {
//      get list of assessments
        val loginId = CurrentUser.id
        var tmpltId = arguments?.getInt("template_type")!!
        // An empty response string drops an entry; the !! requires every response to be non-null.
        var schoolResponse = responses.filter { it.response?.length!! > 0 }

        if (schoolResponse.isEmpty()) {
            Toast.makeText(activity, "Please provide response to at least one assessment question.", Toast.LENGTH_SHORT).show()
            return
        }

        val ids = arguments?.getStringArray("assessment_schools")

        if (requireView().findViewById<RecyclerView>(R.id.rv_questions_list) != null) {
            val view: ViewGroup =
                requireView().findViewById<RecyclerView>(R.id.rv_questions_list)
            var counter = 0

            // Copy each school's comment field (tagged by its row position) into the responses in order
            for (i in 0 until view.childCount) {
                val tempView: View =
                    requireView().findViewById<RecyclerView>(R.id.rv_questions_list).layoutManager
                        ?.findContainingItemView(view.getChildAt(i))!!

                if (ids != null) {
                    // counter steps once per school id for each visible row, so with two ids and
                    // three rows it covers indexes 0 to 5. Row r is paired with responses 2r and
                    // 2r+1.
                    for ((schoolIndex, _) in ids.withIndex()) {

                        val editview =
                            tempView.findViewWithTag<EditText>(schoolIndex)
                        // The row shows one school only; a school without a comment field keeps
                        // its loaded comment.
                        val value = editview?.text?.toString() ?: responses[counter].comment

                        responses[counter].comment = value

                        counter++
                    }
                }
            }
        }

        // Filtered again so the list sent holds the same objects after their comments were copied
        // in.
        schoolResponse = responses.filter { it.response?.length!! > 0 }

        var loader: Dialog? = activity?.showloader()

        // The repository call runs off the UI thread. The confirmation dialog is posted back to
        // the UI thread from its callback, and the loader is dismissed once the call returns.
        thread {
            DataFacade(activity).assessmentRepository.saveAssessmentResponse(
                loginId,
                tmpltId,
                schoolResponse
            ) {
                activity?.apply {
                    runOnUiThread {
                    showConfirmationDialog()
                }
                }
            }

            loader?.dismiss()
        }
    }

    /**
     * The area id and template type come from arguments, where a missing key reads as 0. The
     * current school must have a non-null id.
     */
    private fun fetchAssessmentBreakup() {
        val ada = arguments?.getInt("assessment_area_id")!!
        val adt = arguments?.getInt("template_type")!!
        val schId = DataManager.Factory.getSchoolInstance().id!!

        var loader: Dialog? = activity?.showloader()

        thread {
            DataFacade(activity).assessmentRepository.getAssessmentResponses(
                schId,
                adt,
                ada
            ) { data ->
                // Responses are filled before databind is posted, so the adapter reads a complete
                // list. When no stored responses come back, each question gets a blank response.
                autoResponses(data)
                activity?.apply {
                    runOnUiThread {
                        databind()
                    }
                }
            }

            loader?.dismiss()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick one of its two buttons.
     */
    internal fun showConfirmationDialog()  {

        val li = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val promptsView = li.inflate(R.layout.assess_school, null)

        val dialog = Dialog(requireActivity())

        val btnClose = promptsView.findViewById(R.id.btnClose) as Button
        val btnAnother = promptsView.findViewById(R.id.btnAnother) as Button

        promptsView.findViewById<TextView>(R.id.tv_message).text  = getString(R.string.assessment_complete_for_learner, DataManager.Factory.getSchoolInstance().name)

        // Returns one step, to the screen that opened this list.
        btnAnother.setOnClickListener {

            dialog.dismiss()
            activity?.onBackPressed()

        }

        btnClose.setOnClickListener {

            dialog.dismiss()
            activity?.apply {
                // Pops every back stack entry down to and including the one named "School".
                supportFragmentManager.popBackStack(
                    "School",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }

        }

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(promptsView);
        dialog.setCancelable(false)
        dialog.getWindow()?.setAttributes(lp);
        // This runs after setAttributes, so the dialog ends up full width but only as tall as its
        // content, whatever height the attributes gave.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show()

    }

    /**
     * Inner class so that binding can read the fragment's responses list directly.
     */
    inner class AssessmentQuestionAdapter(private val context: Context,
                                         private val questionList: List<AssessmentQuestion>,
                                         private val schoolList: List<School>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater = LayoutInflater.from(context)

        /**
         * Giving each position its own view type means a holder is reused only for the same
         * question, so row widgets are never rebound to another question.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.assessment_list_item1, parent, false)
            return ViewHolder(view)
        }
        override fun getItemCount() = questionList.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val item = questionList[position]
            // Collects this question's responses for every school; the inner adapter then picks
            // the one for the current school.
            val response = responses.filter { it.question_id == item.question_id }

            viewHolder.tvQuestion.text = item.question_text
            // Shows the 1-based index over the total, for example 3/10 for the third of ten
            // questions.
            viewHolder.tvQuestionCounter.text = "${position + 1}/${questionList.size}"

            val adapter =
                AssessmentAdapter(context, schoolList, response)

            viewHolder.rvSchoolsList.adapter = adapter
            viewHolder.rvSchoolsList.isNestedScrollingEnabled = false
        }

        inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
            val tvQuestionCounter: TextView = itemView.findViewById(R.id.tv_question_counter)
            val rvSchoolsList: RecyclerView = itemView.findViewById(R.id.rv_schools_list)
        }

        /**
         * Lists the schools under one question, with the answer widgets for each, and writes
         * changes into the matched response object.
         */
        inner class AssessmentAdapter(private val context: Context,
                                             private val schoolList: List<School>,
            private val responseList: List<AssessmentResponse>
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            private val layoutInflater = LayoutInflater.from(context)

            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = layoutInflater.inflate(R.layout.assessment_list_item_row1, parent, false)
                return ViewHolder(view)
            }
            override fun getItemCount() = schoolList.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val viewHolder = holder as ViewHolder
                val item = schoolList[position]

                // Resetting first clears what an earlier bind left on the row. clearCheck makes
                // the group report -1, which the listeners ignore.
                viewHolder.tvSchool.text = ""
                viewHolder.rdResponse.clearCheck()
                viewHolder.rdCompetenciesResponse.clearCheck()
                viewHolder.tv_competencies_answer.setText("")

                val schoolId = DataManager.Factory.getSchoolInstance().id
                // The response is found by the current school's id in string form, not by the
                // school at this position.
                val response = responseList.firstOrNull { it.school_id == schoolId.toString() }
                viewHolder.rdResponse.visibility = View.GONE
                viewHolder.rdCompetenciesResponse.visibility = View.GONE
                viewHolder.tv_competencies_answer.visibility = View.GONE

                // Competency answers are matched on the area name in any letter case. Right/left
                // answers use the second radio group, and all other competency answers use free
                // text.
                if (response?.development_area_name?.lowercase(Locale.getDefault()) == "competencies") {

                    if (response.answer_type == "right_left") {
                        viewHolder.rdCompetenciesResponse.visibility = View.VISIBLE
                        viewHolder.rdRight.isChecked = response?.response.equals(viewHolder.rdRight.text.toString())//Right hand side
                        viewHolder.rdLeft.isChecked = response?.response.equals(viewHolder.rdLeft.text.toString())//Left hand side
                    }
                    else {
                        viewHolder.tv_competencies_answer.visibility = View.VISIBLE
                        viewHolder.tv_competencies_answer.setText("${response.response}")
                    }

                }
                else {
                    viewHolder.rdResponse.visibility = View.VISIBLE
                    // A button is checked only when the stored response equals its label exactly,
                    // so saved responses must use the button text.
                    viewHolder.rdYes.isChecked = response?.response.equals(viewHolder.rdYes.text.toString())
                    viewHolder.rdNo.isChecked = response?.response.equals(viewHolder.rdNo.text.toString())
                    viewHolder.rdDeveloping.isChecked = response?.response.equals(viewHolder.rdDeveloping.text.toString())
                }

                viewHolder.tv_comment.setText(response?.comment)
                // saveAssessment finds this comment field by this tag, an Int equal to the
                // school's position in the list.
                viewHolder.tv_comment.tag = position

                // Assigned last, so the listeners below write into this row's response from now
                // on.
                viewHolder.data = response
            }
            inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
                var data: AssessmentResponse? = null

                val tvSchool: TextView = itemView.findViewById(R.id.tv_school)

                val rdResponse: RadioGroup = itemView.findViewById(R.id.rd_response)
                val rdYes: RadioButton = rdResponse.findViewById(R.id.rd_yes)
                val rdNo: RadioButton = rdResponse.findViewById(R.id.rd_no)
                val rdDeveloping: RadioButton = rdResponse.findViewById(R.id.rd_developing)

                val rdCompetenciesResponse: RadioGroup = itemView.findViewById(R.id.rd_competencies_response)
                val rdLeft: RadioButton = rdCompetenciesResponse.findViewById(R.id.rd_left)
                val rdRight: RadioButton = rdCompetenciesResponse.findViewById(R.id.rd_right)

                val tv_competencies_answer:  EditText = itemView.findViewById(R.id.tv_competencies_answer)
                val tv_comment:  EditText = itemView.findViewById(R.id.tv_comment)

                init {
                    // Stores the checked button's label as the response and sets marks: yes gives
                    // 2, developing 1 and no 0.
                    rdResponse.setOnCheckedChangeListener { group, checkedId ->
                        if (group.checkedRadioButtonId > -1) {
                            val radioButton = group.findViewById<View>(group.checkedRadioButtonId)
                            data?.response = (radioButton as RadioButton).text.toString()

                            when (group.checkedRadioButtonId) {
                                R.id.rd_yes -> {
                                    data?.marks = 2
                                }
                                R.id.rd_no -> {
                                    data?.marks = 0
                                }
                                R.id.rd_developing -> {
                                    data?.marks = 1
                                }
                            }
                        }
                    }

                    // Stores only the label; no marks are set for right/left answers.
                    rdCompetenciesResponse.setOnCheckedChangeListener { group, checkedId ->
                        if (group.checkedRadioButtonId > -1) {
                            val radioButton = group.findViewById<View>(group.checkedRadioButtonId)
                            data?.response = (radioButton as RadioButton).text.toString()
                        }
                    }

                    tv_competencies_answer.addTextChangedListener(object: TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        // Copies the whole field text on every change, so the response always
                        // matches what is shown.
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            data?.response = tv_competencies_answer.text.toString()
                        }

                        override fun afterTextChanged(v: Editable) {
                        }
                    })

                }
            }
        }
    }
}
