/*
 * Runs a one-question-at-a-time assessment screen for the learners whose ids arrive in the
 * fragment arguments. When the view is created it fetches those learners' saved regular and
 * competencies responses on a background thread. It merges them with the question arrays from the
 * arguments into an in-memory response list, then shows question 0 on the UI thread. Each Next or
 * Back press writes the on-screen answer into that list before redrawing another index. On the
 * last question the button submits the filled responses through the assessment repository,
 * rebuilds the learner's results and opens the result screen, with a confirmation dialog first
 * when a theme argument is set.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment

class QuestionsNavFragment : Fragment() {
    /**
     * Set in autoResponses to the first search result whose id is in the argument ids; supplies
     * the displayed name and start date, the id saveState matches on, and the age group and id
     * used when fetching results.
     */
    private var learner: Learner? = null
    /**
     * One entry per question and learner id, built in autoResponses and then edited in place by
     * saveState; saveAssessment filters it for submission. For 3 questions and 2 learner ids it
     * holds 6 entries.
     */
    private val responses = mutableListOf<AssessmentResponse>()
    /**
     * Holds the regular questions from the arguments followed by the appended competencies
     * questions, so the indexes passed to nextQuestion and saveState run across both sets in that
     * order.
     */
    private var questions = mutableListOf<AssessmentQuestion>()
    /**
     * Result rows for the result screen; replaced with an empty list in fetchAssessmentResult,
     * then appended to by both result fetches before being handed over as a parcelable array.
     */
    internal var assessment_result_responses = mutableListOf<AssessmentResponse>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The inflated layout must hold every view that nextQuestion and saveState look up by id,
        // because requireView().findViewById is used without null checks on the result.
        return inflater.inflate(R.layout.questions_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is drawn until the fetch callbacks have run autoResponses and posted
        // nextQuestion(0), so the buttons have no listeners until then.
        fetchAssessmentBreakup()
    }

    /**
     * Builds questions and responses from the arguments plus the fetched answers. The
     * "assessment_questions" and "competencies_questions" arrays must both be present, because
     * casting a null result to MutableList throws. Each regular response is pre-filled from
     * results and each competencies response from competencies_results, matching on both question
     * id and learner id. A learner with no stored answer still gets an entry, built from
     * toSafeString on the missing value.
     */
    internal fun autoResponses(results: List<AssessmentResponse>, competencies_results: List<AssessmentResponse>) {
        val arFragment = this
        val bundle = this.arguments // fetching arguments and assigning to bundle variable

        // With several ids, the find picks whichever matching learner comes first in the search
        // results, and only that learner's name and id are used later.
        val learners_ids: Array<String>? = bundle?.getStringArray("assessment_learners")
        arFragment.learner = DataManager.Factory.getLearnerSearchResults().find {

            if (learners_ids != null) {
                ((learners_ids!!.contains(it.id)))
            } else false
        }
        val parcelables = bundle?.getParcelableArray("assessment_questions")
        // The parcelables are assigned as the base question list; competencies questions are
        // appended to this same list further down.
        arFragment.questions = parcelables?.toMutableList() as MutableList<AssessmentQuestion>

        val competencies_parcels = bundle?.getParcelableArray("competencies_questions") // fetching competencies questions from the arguments
        val competencies_parcelables_lists = competencies_parcels?.toMutableList() as MutableList<AssessmentQuestion>

        // Auto Responses arFragment Logic
        for (question in questions) {
            // Produces one response per question for every learner id, so the list grows by
            // questions × learner ids; regular entries are built without an answer_type.
            learners_ids?.forEach { assessed_learner_id ->
                responses.add(
                    AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                         learner_id = assessed_learner_id, question_id = question.question_id,
                        response = results.find {
                            it.question_id == question.question_id && it.learner_id == assessed_learner_id }?.response.toSafeString(),
                        comment = results.find {
                            it.question_id == question.question_id && it.learner_id == assessed_learner_id
                        }?.comment.toSafeString()
                    )
                )
            }
        }

        // adding competencies questions
        for (question in competencies_parcelables_lists) {
            // Appending after the regular questions means index n (where n is the regular count)
            // is the first competencies question, and the counter in nextQuestion shows the
            // combined total.
            arFragment.questions?.add(
                AssessmentQuestion(
                    question.age_group_id, question.development_area_id, question.development_area_name,
                    question.question_id, question.question_text, question.answer_type)
            )
        }

        // Competencies entries carry answer_type because saveState only finds competencies entries
        // whose answer_type is right_left, input or yes_no.
        for (question in competencies_parcelables_lists) {
            learners_ids?.forEach { assessed_learner_id ->
                arFragment.responses?.add(
                    AssessmentResponse(
                        development_area_id = question.development_area_id,
                        development_area_name = question.development_area_name,
                        learner_id = assessed_learner_id, question_id = question.question_id,
                        response = competencies_results.find {
                            it.question_id == question.question_id && it.learner_id == assessed_learner_id }?.response.toSafeString(),
                        comment = competencies_results.find {
                            it.question_id == question.question_id && it.learner_id == assessed_learner_id }?.comment.toSafeString(),
                        answer_type = question.answer_type
                    )
                )
            }
        }
    }

    /**
     * Redraws the screen for the question at questionIndx and rewires both buttons. For index 2 of
     * 5 questions the counter reads "3/5", Next saves and shows index 3, and Back saves and shows
     * index 1. An index outside the list throws from the list lookup.
     */
    internal fun nextQuestion(questionIndx: Int) {
        val question: AssessmentQuestion = questions[questionIndx]
        var positionNext: Int = questionIndx + 1
        var positionPrev: Int = questionIndx - 1
        this.requireView().findViewById<TextView>(R.id.tv_learner_name).text =
                ("${this.learner?.first_name} ${this.learner?.last_name}").toSafeString().trim()

        // A run_date argument changes the header to theme plus date and relabels the middle radio
        // button "Some". Because saved answers store the button label, the label shown while
        // saving decides which text is stored.
        val runDate = arguments?.getString("run_date")
        val screenTheme = arguments?.getString("theme")
        if (runDate != null) {
            this.requireView().findViewById<TextView>(R.id.tv_screen_nav).text =
            ("${screenTheme} ${runDate}")
            this.requireView().findViewById<TextView>(R.id.tv_learner_startdate).text =
                    ("Started On: $runDate") // setting the selected run date
            this.requireView().findViewById<RadioButton>(R.id.rd_developing).text =
                    ("Some") // setting the label of the middle radio button
        } else {
            this.requireView().findViewById<TextView>(R.id.tv_learner_startdate).text =
            ("Started On: ${Utils.formatAppDate(this.learner?.started_on.toString())}")
        }
        this.requireView().findViewById<TextView>(R.id.tv_development_area).text =
                question.development_area_name
        this.requireView().findViewById<TextView>(R.id.tv_question_counter).text =
                ("$positionNext/${questions.size}")
        this.requireView().findViewById<TextView>(R.id.tv_question).text =
                question.question_text
        // unchecking/resetting the radio response items
        this.requireView().findViewById<RadioGroup>(R.id.rd_response).clearCheck()
        this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).clearCheck()

        // competencies questions are handled separately from the "No/Developing/Yes" questions
        if (question.development_area_name!!.toLowerCase() == "competencies"){
            // Found by question id alone among competencies entries, so with several learners the
            // first entry for that question supplies the shown answer.
            var response = this.responses.find {
                it.question_id == question.question_id && it.development_area_name!!.toLowerCase() == "competencies"
            }
            this.requireView().findViewById<EditText>(R.id.tv_comment).setText(response?.comment)
            // All three competencies controls are hidden first, and only the one matching
            // answer_type is made visible below; an unknown answer_type shows only the comment
            // box.
            this.requireView().findViewById<RadioGroup>(R.id.rd_response).visibility = View.GONE
            this.requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility = View.GONE
            this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility = View.GONE

            if (question.answer_type == "right_left"){
                this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility = View.VISIBLE
                // A button is checked only when the stored response equals its label text; for
                // example, a stored "Yes" checks only the button whose text is "Yes".
                this.requireView().findViewById<RadioButton>(R.id.rd_left).isChecked =
                    (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_left).text.toString()))
                this.requireView().findViewById<RadioButton>(R.id.rd_right).isChecked =
                    (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_right).text.toString()))
            }
            if (question.answer_type == "yes_no"){
                this.requireView().findViewById<RadioGroup>(R.id.rd_response).visibility = View.VISIBLE
                this.requireView().findViewById<RadioButton>(R.id.rd_yes).isChecked =
                    (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_yes).text.toString()))
                this.requireView().findViewById<RadioButton>(R.id.rd_no).isChecked =
                    (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_no).text.toString()))
                this.requireView().findViewById<RadioButton>(R.id.rd_developing).isChecked =
                    (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_developing).text.toString()))
            }
            if (question.answer_type == "input"){
                this.requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility = View.VISIBLE
                // Applies toString to a possibly null response, so an entry without a stored
                // answer shows the text "null" rather than an empty field.
                this.requireView().findViewById<EditText>(R.id.tv_competencies_response).setText(response?.response.toString())
            }
        }else{
            // Regular questions always use the three-option group; the competencies controls stay
            // hidden.
            val response = this.responses.find {
                it.question_id == question.question_id && it.development_area_name!!.toLowerCase() != "competencies"
            }
            this.requireView().findViewById<EditText>(R.id.tv_comment).setText(response?.comment)
            this.requireView().findViewById<RadioGroup>(R.id.rd_response).visibility = View.VISIBLE
            this.requireView().findViewById<EditText>(R.id.tv_competencies_response).visibility = View.GONE
            this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).visibility = View.GONE
            this.requireView().findViewById<RadioButton>(R.id.rd_yes).isChecked =
                (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_yes).text.toString()))
            this.requireView().findViewById<RadioButton>(R.id.rd_no).isChecked =
                (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_no).text.toString()))
            this.requireView().findViewById<RadioButton>(R.id.rd_developing).isChecked =
                (response?.response.equals(this.requireView().findViewById<RadioButton>(R.id.rd_developing).text.toString()))
        }

//        btnNext & btnBack LOGIC
        if (positionNext == questions.size) { // if its the last question, prepare for submission
            this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.done)
            this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                // saveState must run before saveAssessment so the answer on screen for the last
                // question is part of what gets submitted.
                saveState(questionIndx); saveAssessment()
            }
            this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                saveState(questionIndx); nextQuestion(positionPrev) // send control back to previous question
            }
        } else {
            // On the first question Back leaves the screen through the activity without saving the
            // current answer.
            if(positionNext == 1){

                this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.next)
                this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                    saveState(questionIndx); nextQuestion(positionNext) }
                this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                 activity?.onBackPressed()
                }
            }
            else{

                this.requireView().findViewById<Button>(R.id.btnNext).text = this.getString(R.string.next)
                // Every move saves first, so answers survive going back and forth; the listeners
                // are replaced on each redraw, so each one captures the current index.
                this.requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
                    saveState(questionIndx); nextQuestion(positionNext) }
                this.requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
                    saveState(questionIndx); nextQuestion(positionPrev) // send control back to previous question
                }
            }
        }

    }

    /**
     * Copies the on-screen answer for the question at questionIndx into its response entry. It
     * returns early without saving anything when no choice was made, so the comment is dropped too
     * in that case. After a save it clears the text inputs unless this is the final question.
     */
    private fun saveState(questionIndx: Int) {
        // stores the selected response and comment of the current question for the current learner
        val question = questions[questionIndx]

        // if the question is from the competencies set, using separate logic to handle requirements
        val responseS: AssessmentResponse? = if (question.development_area_name!!.toLowerCase() == "competencies") {
            // The && conditions are checked left to right, so answer_type is only read for entries
            // whose question id and learner id already match.
            responses.find { it.question_id == question.question_id &&
                    it.learner_id == this.learner?.id && ( it.answer_type!!.toLowerCase() == "right_left" ||
                    it.answer_type!!.toLowerCase() == "input" || it.answer_type!!.toLowerCase() == "yes_no"
                    ) }
        } else {
            null
        }

        if (question.development_area_name!!.toLowerCase() == "competencies"){
            if (question.answer_type ==  "right_left") {
                // An unchecked group reports -1; returning here also skips the comment save at the
                // end of this branch.
                if (this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).checkedRadioButtonId == -1){
                    return
                }
                if(responseS != null){
                    // The stored value is the label of the checked button, found through the group
                    // by its checked id.
                    responseS?.response = (this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).findViewById<RadioButton>(this.requireView().findViewById<RadioGroup>(R.id.rd_competencies_response).checkedRadioButtonId).text.toString())
                }
            }
            if (question.answer_type ==  "yes_no") {
                if (this.requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId == -1){
                    return
                }
                if(responseS != null){
                    responseS?.response = (this.requireView().findViewById<RadioGroup>(R.id.rd_response).findViewById<RadioButton>(this.requireView().findViewById<RadioGroup>(
                        R.id.rd_response).checkedRadioButtonId).text.toString())
                }
            }
            if (question.answer_type ==  "input") {
                // Returns only when both the answer and the comment are empty; a comment alone
                // still saves, with the response set to the empty answer text.
                if (this.requireView().findViewById<EditText>(R.id.tv_competencies_response).text.toString().isEmpty()) {    // checking if the input is empty or not
                    if (this.requireView().findViewById<EditText>(R.id.tv_comment).text.toString().isEmpty()){
                        return // return when both are empty
                    }
                }
                if(responseS != null) {
                    responseS?.response = this.requireView().findViewById<EditText>(R.id.tv_competencies_response).text.toString()
                }
            }
            // Reached for every competencies type that did not return early, so the comment is
            // stored together with the answer.
            if(responseS != null) {
                responseS?.comment = (this.requireView().findViewById<EditText>(R.id.tv_comment).text.toString())
            }
        }else{

            // A regular question with no option picked saves nothing, so any comment typed for it
            // is lost.
            if (this.requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId == -1) {
                return
            }
            // Matches on learner id as well, so only the entry of the learner held in learner is
            // updated.
            val response = this.responses.find {
                it.question_id == question.question_id && it.learner_id == this.learner?.id
            }
            response?.comment = (this.requireView().findViewById<EditText>(R.id.tv_comment).text.toString())
            response?.response =
                    (this.requireView().findViewById<RadioGroup>(R.id.rd_response)
                        .findViewById<RadioButton>(this.requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId).text.toString())
            // Marks follow the picked id: yes gives 2, developing (labelled "Some" when a run date
            // is set) gives 1, no gives 0; any other id leaves marks unchanged.
            when (this.requireView().findViewById<RadioGroup>(R.id.rd_response).checkedRadioButtonId) {
                za.org.zalvatro.meerkat.R.id.rd_yes -> {
                    response?.marks = 2
                }
                za.org.zalvatro.meerkat.R.id.rd_developing -> {
                    response?.marks = 1
                }
                za.org.zalvatro.meerkat.R.id.rd_no -> {
                    response?.marks = 0
                }
            }
        }

        // Clears the text inputs before the next question is drawn; on the final index they are
        // kept, since Done saves and leaves the screen.
        if (questions.size - 1 != questionIndx) { // if the question was not the last one, clear the inputs

            this.requireView().findViewById<EditText>(R.id.tv_competencies_response).setText("")
            this.requireView().findViewById<EditText>(R.id.tv_comment).setText("")
        }
    }

    /**
     * Submits the responses in two groups. Regular entries count only with a non-empty response,
     * while competencies entries count with either a response or a comment. For example, a
     * competencies entry with only a comment is sent, but a regular entry with only a comment is
     * not. A response or comment that is null throws at the !!.
     */
    private fun saveAssessment() {

        var dialog: Dialog? = null
        var competenciesDialog: Dialog? = null
        // getInt yields 0 for a missing key, so the throw only fires when arguments itself is
        // null.
        var age_group_id = arguments?.getInt("age_group_id") ?: throw NullPointerException()
        var valid_to_save_assessment = responses.filter(
            fun(it): Boolean{
                return (it.response!!.length > 0 && it.development_area_name!!.toLowerCase() != "competencies")
            }
        )
        var valid_to_save_competencies = responses.filter(
            fun(it): Boolean{
            return ((it.response!!.length > 0 || it.comment!!.length > 0) && it.development_area_name!!.toLowerCase() == "competencies")
        }
        )

        // When neither group has anything to send, only a toast is shown and the screen stays as
        // it is.
        if (valid_to_save_assessment.isEmpty() && valid_to_save_competencies.isEmpty()) {
            Toast.makeText(
                activity,
                "Please provide response to at least one assessment question.",
                Toast.LENGTH_SHORT
            ).show()

        } else {
            activity?.let {

                dialog = showloader(it)
            }
            // The regular save runs on a worker thread even when its list is empty, because its
            // callback is what leads on to fetchAssessmentResult and the result screen.
            thread {
                DataFacade(activity).assessmentRepository.saveLearnerAssessmentResponse(
                  age_group_id,
                   valid_to_save_assessment
                ) {
                    // fetchAssessmentResult starts a loader and may build a dialog, so it is
                    // posted back to the UI thread.
                    activity?.runOnUiThread { fetchAssessmentResult() }
                }

                // Dismissed once the repository call returns on this thread.
                dialog?.dismiss()
            }

            // Competencies go through their own repository call with an empty callback, so
            // finishing this save does not trigger any navigation.
            if (valid_to_save_competencies.isNotEmpty()) {
                activity?.let {

                    competenciesDialog = showloader(it)
                }
                thread {

                    // Runs on a separate thread from the regular save, so the two saves can
                    // complete in either order.
                    DataFacade(activity).assessmentRepository.saveCompetenciesLearnerAssessmentResponse(
                        age_group_id,
                        valid_to_save_competencies
                    ) { }

                    competenciesDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Loads existing answers for every assessed learner and then starts the question flow.
     * distinct() drops repeated ids. A missing id array throws, and a missing age group reads as
     * 0.
     */
    private fun fetchAssessmentBreakup() {
        var dialog: Dialog? = null
        var ids_list = this.arguments?.getStringArray("assessment_learners")?.distinct() ?: throw NullPointerException()
        var assess_to_age_group = this.arguments?.getInt("age_group_id") ?: throw NullPointerException()

        activity?.let {

            dialog = showloader(it)
        }

        // The competencies fetch starts only inside the regular fetch's callback, so autoResponses
        // receives both result lists together. nextQuestion is then posted to the UI thread
        // because it touches views.
        thread {
            val repository = DataFacade(activity).assessmentRepository
            repository.getLearnerAssessmentResponses(
               assess_to_age_group,
                null,
                0, 0,
                ids_list, callback = {
                    repository.getCompetenciesLearnerAssessmentResponses(
                        assess_to_age_group,
                        0,
                        0,
                        ids_list,
                        callback = { competencies_responses ->
                            autoResponses(it, competencies_responses)
                            activity?.runOnUiThread { nextQuestion(0) }
                        }
                    )
                }
            )
            // Dismissed once the regular fetch call returns on this thread.
            dialog?.dismiss()
        }
    }

    /**
     * Builds a full-width, non-cancelable popup naming every assessed learner present in the
     * search results. The message and button text switch to the communication wording when a theme
     * argument is set.
     */
    private fun showConfirmationDialog() {
        val layoutInflaterPopupCheck = this.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater
        val viewPopup = layoutInflaterPopupCheck.inflate(R.layout.assess_learner_step9, null)
        var cnx = activity ?: throw NullPointerException()
        val popUpDialog = Dialog(cnx)
        val btnClose = viewPopup.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        val btnAnotherLearner = viewPopup.findViewById<Button>(R.id.btnAnother)
        val tv_message = viewPopup.findViewById<TextView>(R.id.tv_message)
        val isScreener = arguments?.getString("theme")
        var learners_assessed = StringBuilder()
        var assessed_ids = arguments?.getStringArray("assessment_learners")?.distinct()
        // Names are joined with ", " in search-result order; for two learners the text reads "A B,
        // C D", and ids not found in the results are skipped.
        DataManager.Factory.getLearnerSearchResults().filter {

            ((assessed_ids?.contains(it.id)) ?: false)
        }.forEach {
            if (learners_assessed.isNotEmpty()) learners_assessed.append(", ")
            learners_assessed.append(("${it.first_name} ${it.last_name}").trim())
        } // joining all first and last names, separated by commas
        tv_message.text = this.getString(R.string.assessment_complete_for_learner, learners_assessed)

        if(isScreener != null){

            // With a theme the communication string replaces the assessment message set just
            // above.
            tv_message.text = this.getString(R.string.communication_complete_for_learner, learners_assessed)
            btnAnotherLearner.text = "Select More Learners"
        }

        // Leaves through the activity's back handling so more learners can be picked.
        btnAnotherLearner.setOnClickListener {
            popUpDialog.dismiss()
            this.activity?.onBackPressed()
        }
        btnClose.setOnClickListener {
            // pop assessment back stack from memory
            popUpDialog.dismiss()
            // Pops back to and including the "Assessment" back-stack entry, removing this whole
            // assessment flow at once.
            this.activity?.supportFragmentManager?.popBackStack("Assessment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // Copies the dialog window's current attributes and then overrides the size and gravity,
        // so the other window settings are kept.
        val wlp = WindowManager.LayoutParams()

        wlp.copyFrom(popUpDialog.window?.attributes)
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT
        wlp.gravity = Gravity.CENTER
        // requestWindowFeature must come before setContentView, otherwise Android rejects the
        // feature request.
        popUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        popUpDialog.setContentView(viewPopup)
        popUpDialog.setCancelable(false) // preventing pop-up dialog from closing when not intended
        popUpDialog.window?.attributes = wlp
        // setLayout runs after the attributes are applied, so the final size is full width with
        // the height fitting the content.
        popUpDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) // full width, height wrapping the content
        popUpDialog.show()
    }

    /**
     * Rebuilds the learner's regular results as one row per question, matched to that learner's
     * responses by question id. It then hands over to the competencies fetch on the UI thread. It
     * throws if learner or its age group or id is unset.
     */
    internal fun fetchAssessmentResult() {
        var age_group_id = this.learner?.age_group_id ?: throw NullPointerException()
        var learners_id = this.learner?.id ?: throw NullPointerException()
        var dialog: Dialog? = null

        // The confirmation popup is only shown when a theme argument exists; loading the results
        // continues either way.
        if (arguments?.getString("theme") != null) {
            // preparing and loading the confirmation dialog when a theme is set
            showConfirmationDialog()
        }
        // A fresh list, so saving more than once does not add rows from an earlier run.
        assessment_result_responses = mutableListOf<AssessmentResponse>()
        activity?.let {
            dialog = showloader(it)
        }
        thread {
            val repository = DataFacade(activity).assessmentRepository
            // Questions are fetched first, then responses for this one learner inside the
            // callback; matching by question id alone is enough because only one learner's
            // responses are requested.
            repository.getLearnerAssessmentQuestions(
               age_group_id,
                null,
                0)
            {

                repository.getLearnerAssessmentResponses(
                    age_group_id,
                     null,
                      0, 0,
                    listOf(learners_id),
                    callback = { question_responses ->
                        for (question in it) {
                            // Questions with no stored response still get a row, built from
                            // toSafeString on the missing values.
                            assessment_result_responses.add(
                                AssessmentResponse(
                                    development_area_id = question.development_area_id,
                                    development_area_name = question.development_area_name,
                                    learner_id = learners_id,
                                    question_id = question.question_id,
                                    question_text = question.question_text,
                                    response = question_responses.find {
                                        it.question_id == question.question_id }?.response.toSafeString(),
                                    comment = question_responses.find {
                                        it.question_id == question.question_id }?.comment.toSafeString(),
                                    created_at = question_responses.find {
                                        it.question_id == question.question_id }?.created_at.toSafeString()
                                )
                            )
                        }
                        activity?.runOnUiThread { fetchCompetenciesAssessmentResult() }
                    }
                )
            }

            dialog?.dismiss()
        }
    }

    /**
     * Appends one row per competencies question for the same learner to
     * assessment_result_responses. It then opens the result screen with the collected rows.
     */
    internal fun fetchCompetenciesAssessmentResult() {
        var age_group_id = this.learner?.age_group_id ?: throw NullPointerException()
        var learners_id = this.learner?.id ?: throw NullPointerException()

        thread {
            val repository = DataFacade(activity).assessmentRepository
            repository.getCompetenciesLearnerAssessmentQuestions(
                age_group_id,
                0
            )
            {

                // Runs inside the competencies questions callback, so both the questions list (it)
                // and this learner's competencies responses are available when the rows are built.
                repository.getCompetenciesLearnerAssessmentResponses(
                    age_group_id,
                    0,
                    0,
                    listOf(learners_id),
                    callback = { competencies_question_responses ->
                        for (competencies in it){
                            assessment_result_responses.add(
                                AssessmentResponse(
                                    development_area_id = competencies.development_area_id,
                                    development_area_name = competencies.development_area_name,
                                    learner_id = learners_id,
                                    question_id = competencies.question_id,
                                    question_text = competencies.question_text,
                                    created_at = competencies_question_responses.find {
                                        it.question_id == competencies.question_id
                                    }?.created_at.toSafeString(),
                                    response = competencies_question_responses.find {
                                        it.question_id == competencies.question_id }?.response.toSafeString(),
                                    comment = competencies_question_responses.find {
                                        it.question_id == competencies.question_id }?.comment.toSafeString()
                                )
                            )
                        }
                    }
                )

                // The result screen is built after the responses call returns, and receives
                // whatever rows assessment_result_responses holds at that point.
                val screenerResult = ViewLastAssessmentStep1Fragment()
                val bundle = Bundle()   //passing arguments to assessment learner screen
                // is_read_only is false and assessment_id and archive_id are 0; the learner id is
                // passed both on its own and as a one-element learner array.
                bundle.putBoolean("is_read_only", false)
                bundle.putString("learner_id", learners_id)
                bundle.putInt("assessment_id", 0)
                bundle.putInt("age_group_id", age_group_id)
                bundle.putInt("archive_id", 0)
                bundle.putStringArray("assessment_learners", arrayOf(learners_id))
                bundle.putParcelableArray("learner_assessment_responses", assessment_result_responses.toTypedArray())
                screenerResult.arguments = bundle
                // homeScreen is read through ?., so no page is loaded when it is null.
                HomeScreen.homeScreen?.loadPage(screenerResult)
            }

        }
    }
}
