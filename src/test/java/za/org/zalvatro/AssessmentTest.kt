/*
 * Robolectric tests that drive the assessment and parent communication pages of HomeScreen against
 * the stub server of AppTestSupport, and that also call the assessment repositories directly. A
 * typical test seeds server.state, signs in through home() and walks the menus with openProgress
 * or openParentCommunication. It then answers one question per step with answer and checks both
 * the page texts and what reached server.state. Offline tests first let an online visit fill the
 * local database, then call setConnected(false) and stop the server, so DataFacade hands out the
 * offline repository and nothing can reach the network. The helpers wait by polling through
 * waitFor, since the app loads on worker threads and posts back.
 */
package za.org.zalvatro

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.*
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOffline
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOnline
import za.org.zalvatro.data.sqlite.LocalDB
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyLearners.AssessLearner.*
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment
import za.org.zalvatro.stubserver.jsonOf
import za.org.zalvatro.stubserver.s

/** Assess learners, parent communication and offline use, from the home page's Assessment entry. */
class AssessmentTest : AppTestSupport() {

    @Test
    fun teacherAssessesALearnerOfAnAgeGroupAndComments() {
        // This earlier answer of Ayanda Zulu, learner 506, is why her row reads 1/7 and question 1
        // opens with Yes already checked.
        answerOnServer("506", 101, "Yes")
        val home = home()
        home.openProgress()
        assertEquals("4-5 Years", home.text(R.id.tv_title))
        val progress = home.rows(R.id.rvList, 2)
        assertEquals(listOf("Naledi Khumalo 0/7", "Ayanda Zulu 1/7"), progress.map { it.text(R.id.tv_learner_name, R.id.tv_total_questions) })
        // Colours are compared as resolved ints: the learner with no answers has a black counter,
        // and the one with answers has the primary colour.
        assertEquals(listOf(R.color.black_color, R.color.colorPrimary).map { ContextCompat.getColor(home, it) },
            progress.map { it.findViewById<TextView>(R.id.tv_total_questions)!!.currentTextColor })

        progress[1].tap(R.id.tv_view_results)
        home.waitForQuestion("1/10")
        assertEquals("Ayanda Zulu Started On: 16-Jan-2023 Can hop on one foot", home.text(R.id.tv_learner_name, R.id.tv_learner_startdate, R.id.tv_question))
        assertTrue(home.findViewById<RadioButton>(R.id.rd_yes)!!.isChecked)
        // Ten steps cover seven questions and three competencies. An empty step keeps what is
        // shown, so question 1 stays Yes and question 7 stays unanswered.
        home.answer({}, { pick(R.id.rd_developing) }, { pick(R.id.rd_no); type(R.id.tv_comment, "Cuts with help") },
            { pick(R.id.rd_yes) }, { pick(R.id.rd_yes) }, { pick(R.id.rd_no) }, {},
            { pick(R.id.rd_left) }, { pick(R.id.rd_yes) }, { type(R.id.tv_competencies_response, "AYANDA") })
        // Each answer is worth two marks: Yes 2, Developing 1, No 0. Physical's Yes, Developing
        // and No give 3 of 6, which the page reads as Developing, and Competencies shows no score.
        assertEquals(listOf("Physical Development Developing", "Cognitive Development Yes", "Language and Communication No", "Competencies "), home.scores(4))
        // Question 7 is absent because its step was empty, and the three competency answers are
        // kept apart in competencyAnswers.
        assertEquals(mapOf(101 to "Yes", 102 to "Developing", 103 to "No", 201 to "Yes", 202 to "Yes", 301 to "No"), answered(server.state.learnerAnswers, "506"))
        assertEquals("Cuts with help", server.state.learnerAnswers.single { it.s("question_id") == "103" }.s("response_comment"))
        // The competencies are polled for rather than asserted at once, as they may reach the
        // server later than the learner answers.
        waitFor("the competencies") { answered(server.state.competencyAnswers, "506") == mapOf(501 to "Left", 502 to "Yes", 503 to "AYANDA") }

        home.type(R.id.tv_comment, "Counts to ten")
        home.click(R.id.btnSubmit)
        // Submitting the comment opens the completion dialog, which is found by its Another
        // button.
        val done = shownDialog()
        assertEquals("The assessment for Ayanda Zulu has been completed.", done.text(R.id.tv_message))
        assertEquals("Counts to ten", server.state.comments.single { it.s("learner_id") == "506" }.s("comments"))

        // "Another" lists the learners again; the next result page reads the comment back.
        done.tap(R.id.btnAnother)
        val learners = home.rows(R.id.rv_learners_list, 2)
        // Here Ayanda comes first, the reverse of the progress list's order.
        assertEquals(listOf("Ayanda Zulu", "Naledi Khumalo"), learners.map { it.text(R.id.tv_learner_name) })
        learners[0].tap(R.id.tv_learner_name)
        home.waitForQuestion("1/10")
        // Ten empty steps walk through every question without changing an answer, with the last
        // Next acting as Done.
        home.answer(*Array<HomeScreen.() -> Unit>(10) { {} })
        home.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        // The saved comment is polled for, as it may load after the page appears.
        waitFor("the comment") { home.text(R.id.tv_comment) == "Counts to ten" }
    }

    @Test
    fun teacherRecordsAParentCommunicationForALearnerAndForAClass() {
        val home = home()
        home.openParentCommunication("My Family")
        home.click(R.id.txtDateOfCommunication)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 2, 7); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Lets the work posted by the picker's OK button run before Next is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        home.click(R.id.btnNext)
        // Class Butterflies holds three learners, listed by first name.
        val learners = home.rows(R.id.rv_learners_list, 3)
        assertEquals("My Family 07-Mar-2025", home.text(R.id.tv_learner_list_header))
        assertEquals(listOf("Amahle Dlamini", "Ayanda Zulu", "Lwazi Mokoena"), learners.map { it.text(R.id.tv_learner_name) })
        learners[0].tap(R.id.tv_learner_name)
        home.waitForQuestion("1/2")
        // On this page the Developing option is labelled Some, and that label is what reaches the
        // server.
        assertEquals("My Family 07-Mar-2025 Started On: 07-Mar-2025 Took part in this week's theme activities Some",
            home.text(R.id.tv_screen_nav, R.id.tv_learner_startdate, R.id.tv_question, R.id.rd_developing))
        home.answer({ pick(R.id.rd_developing) }, { type(R.id.tv_competencies_response, "Please send a family photo") })
        val sent = shownDialog()
        assertEquals("The communication for Amahle Dlamini has been recorded.", sent.text(R.id.tv_message))
        // Parent communication answers are stored under age group 0, with question ids 601 and
        // 602.
        waitFor("the answers") { answered(server.state.competencyAnswers, "501", 0) == mapOf(601 to "Some", 602 to "Please send a family photo") }
        // Recording one learner's communication leaves the result page showing behind the dialog.
        home.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        sent.tap(R.id.btnClose)

        // "Class": the ticked learners answer the question list together.
        home.openParentCommunication("Sports Day")
        // Class mode is chosen by setting the radio button itself.
        home.findViewById<RadioButton>(R.id.rd_type_class)!!.isChecked = true
        home.click(R.id.btnNext)
        // The list has four items: the three learners, then an item holding the Next button.
        // Ticking rows 0 and 2 picks Amahle Dlamini and Lwazi Mokoena.
        val rows = home.rows(R.id.rv_learners_list, 4)
        for (row in listOf(0, 2)) rows[row].tap(R.id.chk_learner)
        rows[3].tap(R.id.btnNext)
        home.waitForPage(QuestionsListFragment::class.java)
        val questions = home.findViewById<LinearLayout>(R.id.ll_questions)!!
        // The question list is built as plain child views of ll_questions, one per question, so it
        // is filled in directly.
        questions.getChildAt(0).findViewById<RadioButton>(R.id.rd_yes)!!.isChecked = true
        questions.getChildAt(1).findViewById<EditText>(R.id.tv_competencies_response)!!.setText("Bring a hat")
        home.click(R.id.btnDone)
        // Both ticked names appear, joined by a comma, and each learner, 501 and 502, gets the
        // same two answers.
        assertEquals("The communication for Amahle Dlamini, Lwazi Mokoena has been recorded.", shownDialog().text(R.id.tv_message))
        for (learner in listOf("501", "502"))
            assertEquals(mapOf(601 to "Yes", 602 to "Bring a hat"), answered(server.state.competencyAnswers, learner, 0))
    }

    @Test
    fun parentCommunicationAndQuestionsStopWithTheirMessages() {
        val home = home()
        home.openParentCommunication("")
        // With spinner index 0 and no keyword, Next stops at the first check.
        home.findViewById<Spinner>(R.id.spinner_lookup_class)!!.setSelection(0, false)
        home.click(R.id.btnNext)
        assertEquals("Please select at least a class or learner", ShadowToast.getTextOfLatestToast())
        // A keyword satisfies the first check, so the empty theme is reported next.
        home.type(R.id.txtKeyword, "Naledi")
        home.click(R.id.btnNext)
        assertEquals("Please enter a Theme", ShadowToast.getTextOfLatestToast())
        home.type(R.id.txtKeyword, "Zola")
        home.type(R.id.txtTheme, "My Family")
        home.click(R.id.btnNext)
        // An unmatched keyword passes both checks and fails only after the search, so its toast is
        // waited for.
        waitFor("no match") { ShadowToast.getTextOfLatestToast() == "No learner found for the selected criteria" }

        home.type(R.id.txtKeyword, "Naledi")
        home.click(R.id.btnNext)
        home.rows(R.id.rv_learners_list, 1)[0].tap(R.id.tv_learner_name)
        home.waitForQuestion("1/2")
        // With two empty steps nothing is sent and the page stays on the questions.
        home.answer({}, {})
        assertEquals("Please provide response to at least one assessment question.", ShadowToast.getTextOfLatestToast())
        assertTrue(home.page() is QuestionsNavFragment && server.state.competencyAnswers.isEmpty())
    }

    @Test
    fun resultPageScoresEachAreaOutOfTwoMarksAnAnswer() {
        // HomeScreen is launched without signing in, and the result page is loaded straight from a
        // Bundle.
        val home = launch(HomeScreen::class.java)
        DataManager.learnerSearchResults = listOf(Learner(id = "506", first_name = "Ayanda", last_name = "Zulu", age_group_id = 2))
        // Builds one response per reply. All of them share one timestamp, which is the one the
        // completion line shows.
        fun area(id: Int, name: String, vararg replies: String) =
            replies.map { AssessmentResponse(development_area_id = id, development_area_name = name, learner_id = "506", response = it, created_at = "2025-03-07 10:00:00") }
        // Each reply is out of 2 marks: Yes 2, Developing 1, No 0. Percentages are cut, not
        // rounded, so 4 of 14 is 28.57 and shows as 28%. The label bounds lie between 28% (No) and
        // 30% (Developing), and between 88% (Developing) and 90% (Yes).
        val responses = area(1, "Physical", "Yes", "Developing", "No", "No", "No") + // 3 of 10: 30%
            area(2, "Cognitive", "Yes", "Yes", "No", "No", "No", "No", "No") + // 4 of 14: 28%
            area(3, "Language", "Yes", "Yes", "Yes", "Yes", "Developing") + // 9 of 10: 90%
            area(4, "Creative", *Array(8) { "Yes" }, "No") + // 16 of 18: 88%
            area(6, "Social", "Developing", "Developing") + area(5, "Competencies", "Left")
        // The arguments QuestionsNavFragment gives the result page.
        home.loadPage(ViewLastAssessmentStep1Fragment().apply {
            arguments = Bundle().apply {
                putBoolean("is_read_only", false); putString("learner_id", "506"); putInt("assessment_id", 0)
                putInt("age_group_id", 2); putInt("archive_id", 0); putParcelableArray("learner_assessment_responses", responses.toTypedArray())
            }
        })
        // Social's two Developing replies make 2 of 4, or 50%, which reads as Developing, and
        // Competencies carries no score.
        assertEquals(listOf("Physical Developing", "Cognitive No", "Language Yes", "Creative Developing", "Social Developing", "Competencies "), home.scores(6))
        assertEquals("Assessment Completed on 07-Mar-2025", home.text(R.id.tv_completed_text, R.id.tv_date))
    }

    @Test
    fun offlineTheCachedQuestionsAndAnswersAreShownAndNewAnswersAreKeptLocally() {
        answerOnServer("506", 101, "Yes")
        val home = home()
        home.openProgress()
        home.rows(R.id.rvList, 2)[1].tap(R.id.tv_view_results)
        home.waitForQuestion("1/10")
        // Leaving the question goes back to the progress list. By now the visit has put answer 101
        // in the local table with offline 0.
        home.onBackPressed()
        home.waitForPage(ViewAssessmentProgressStep3Fragment::class.java)
        assertEquals(listOf("101 0 Yes"), storedAnswers("506"))

        setConnected(false)
        // With no network and no server, any read must come from the local table.
        server.stop()
        home.rows(R.id.rvList, 2)[1].tap(R.id.tv_view_results)
        home.waitForQuestion("1/10")
        assertEquals("Can hop on one foot", home.text(R.id.tv_question))
        assertTrue(home.findViewById<RadioButton>(R.id.rd_yes)!!.isChecked)
        // Only question 2 changes, to No.
        home.answer({}, { pick(R.id.rd_no) }, {}, {}, {}, {}, {}, {}, {}, {})
        assertEquals(listOf("Physical Development Developing", "Cognitive Development No", "Language and Communication No", "Competencies "), home.scores(4))
        // Both stored rows now carry offline 1, and the new answer never reaches the server.
        assertEquals(listOf("101 1 Yes", "102 1 No"), storedAnswers("506"))
        assertTrue(server.state.learnerAnswers.none { it.s("question_id") == "102" })

        // The progress page needs the server for its learners.
        repeat(3) { home.onBackPressed() }
        // There is no wait here, because the progress page does not open offline.
        home.openProgress(wait = false)
        waitFor("the messages") { ShadowToast.getTextOfLatestToast() == "No learner found for the selected criteria" }
        // Both the search's no-match toast and the technical error toast appear, and the home page
        // stays.
        assertTrue(ShadowToast.showedToast("We are experiencing a technical error right now. Please try again later.") && home.page() is HomeFragment)
    }

    @Test
    fun offlineStoreServesCachedReadsByTheirKeysKeepsTheLatestCommentAndRefusesChecklists() {
        answerOnServer("506", 101, "Yes")
        answerOnServer("506", 201, "No")
        answerOnServer("504", 101, "Developing")
        val activity = launch(HomeScreen::class.java)
        // While online, these three reads run only to fill the local store, so their callbacks do
        // nothing.
        with(DataFacade(activity).assessmentRepository) {
            getAssessmentAreas(AssessmentType.PARTIALBRONZE) {}
            getLearnerAssessmentQuestions(2, null, 0) {}
            getLearnerAssessmentResponses(2, null, 0, 0, listOf("504", "506")) {}
        }
        setConnected(false)
        val offline = DataFacade(activity).assessmentRepository
        // With no connection, DataFacade hands out the offline repository.
        assertTrue(offline is AssessmentRepositoryOffline)
        assertEquals(listOf("Premises and Safety", "Health and Nutrition"), read<List<AssessmentArea>> { offline.getAssessmentAreas(AssessmentType.PARTIALBRONZE, it) }.map { it.development_area_name })
        // Area 1 narrows the cached questions of age group 2 to 101, 102 and 103.
        assertEquals(listOf(101, 102, 103), read<List<AssessmentQuestion>> { offline.getLearnerAssessmentQuestions(2, 1, 0, it) }.map { it.question_id })
        // Age group 1 was never read online, so nothing is cached for it.
        assertTrue(read<List<AssessmentQuestion>> { offline.getLearnerAssessmentQuestions(1, null, 0, it) }.isEmpty())
        fun responses(areaId: Int?, learners: List<String>) = read<List<AssessmentResponse>> { offline.getLearnerAssessmentResponses(2, areaId, 0, 0, learners, it) }
            .map { "${it.learner_id} ${it.question_id} ${it.response}" }
        // A null area returns all of learner 506's cached answers.
        assertEquals(listOf("506 101 Yes", "506 201 No"), responses(null, listOf("506")))
        // An empty learner list filters on no learner, so learner 504's answer comes back too.
        assertEquals(listOf("506 101 Yes", "504 101 Developing"), responses(1, listOf()))

        for (text in listOf("Counts to five", "Counts to ten"))
            offline.saveAssessmentComment(AssessmentComments(learner_id = "506", comments = text, age_group_id = 2), 0) {}
        // Saving twice for one learner and age group leaves the later comment.
        assertEquals("Counts to ten", read<AssessmentComments> { offline.getAssessmentComment("506", "", "", 0, 2, 0, it) }.comments)

        // The registration checklist has no local table: its page works online only.
        var saved = false
        // The callback would set saved, but the alert shows instead and the callback is never
        // called.
        offline.saveAssessmentResponse(1, 9, listOf(AssessmentResponse(school_id = "12", question_id = 701, response = "Yes"))) { saved = true }
        // Runs the posted work so the alert is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("This page works online only. Your connection status appears to be offline.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(saved)
    }

    /** An answer of the current assessment of age group 2 on the server, as if given earlier. */
    private fun answerOnServer(learnerId: String, questionId: Int, response: String) = server.state.learnerAnswers.add(jsonOf("age_group_id" to 2,
        "learner_id" to learnerId, "question_id" to questionId, "response" to response, "response_comment" to "", "created_at" to "2024-11-18 09:30:00"))

    /** Question id to response, of one learner's answers on the server. */
    private fun answered(answers: List<JsonObject>, learnerId: String, ageGroupId: Int = 2) = answers.toList()
        .filter { it.s("learner_id") == learnerId && it.s("age_group_id") == "$ageGroupId" }.associate { it.s("question_id")!!.toInt() to it.s("response") }

    /** "question offline response" of a learner's rows in the local database. */
    private fun storedAnswers(learnerId: String): List<String> = LocalDB(app).readableDatabase.use { db ->
        db.rawQuery("SELECT question_id, offline, data_row FROM assessment_responses WHERE learner_id=? ORDER BY question_id", arrayOf(learnerId)).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getInt(0)} ${c.getInt(1)} ${Gson().fromJson(c.getString(2), AssessmentResponse::class.java).response}" else null }.toList()
        }
    }

    /**
     * Works only when call invokes its callback before returning, as the offline repository does
     * here. Otherwise result is still null and the !! throws.
     */
    private fun <T> read(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        return result!!
    }

    /** Picks item [index] of the chooser shown. */
    private fun choose(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        // Lets the item click's posted work run before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Assessment, Assess Learners, "4-5 Years". */
    private fun HomeScreen.openProgress(wait: Boolean = true) {
        waitForPage(HomeFragment::class.java)
        click(R.id.btnAssessment)
        // Item 0 is Assess Learners, then item 1 is the second age group, shown as 4-5 Years.
        choose(0)
        choose(1)
        // Passing wait as false is for when the progress page is not expected to open.
        if (wait) waitForPage(ViewAssessmentProgressStep3Fragment::class.java)
    }

    /** Assessment, Parent Communication, class "Butterflies" and [theme]. */
    private fun HomeScreen.openParentCommunication(theme: String) {
        waitForPage(HomeFragment::class.java)
        click(R.id.btnAssessment)
        choose(1)
        waitForPage(ParentCommunicatorStep2Fragment::class.java)
        // Index 1 of the class spinner is Butterflies, and false sets it without animation.
        findViewById<Spinner>(R.id.spinner_lookup_class)!!.setSelection(1, false)
        type(R.id.txtTheme, theme)
    }

    private fun HomeScreen.waitForQuestion(counter: String) {
        waitForPage(QuestionsNavFragment::class.java)
        // The counter reads position/total, as in 1/10.
        waitFor("question $counter") { text(R.id.tv_question_counter) == counter }
    }

    /** Answers QuestionsNavFragment's questions in turn, one step a question, each followed by Next (Done on the last). */
    private fun HomeScreen.answer(vararg steps: HomeScreen.() -> Unit) = steps.forEach { it(); click(R.id.btnNext) }

    private fun HomeScreen.pick(id: Int) {
        findViewById<RadioButton>(id)!!.isChecked = true
    }

    /** "area score" of each row of the result page, once it shows [count] rows. */
    private fun HomeScreen.scores(count: Int): List<String> {
        waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        // The area name and score of each row are joined by a space.
        return rows(R.id.rvResult, count).map { it.text(R.id.tv_development_area, R.id.tv_score) }
    }

    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    private fun Dialog.tap(id: Int) = findViewById<View>(id)!!.performClick()

    private fun View.text(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it)!!.text.toString() }

    /**
     * Looks up views in the whole window, so views of the active page are found.
     */
    private fun HomeScreen.text(vararg ids: Int) = window.decorView.text(*ids)

    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** The item views of the list [id] once it shows [count] of them. */
    private fun HomeScreen.rows(id: Int, count: Int): List<View> {
        fun list() = findViewById<RecyclerView>(id)
        // Both the adapter count and each bound holder are checked, since
        // findViewHolderForAdapterPosition gives null for a row not yet laid out.
        waitFor("$count rows") { list()?.adapter?.itemCount == count && (0 until count).all { list()!!.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list()!!.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The "well done" dialog showing now. */
    private fun shownDialog(): Dialog {
        var found: Dialog? = null
        // The Another button tells the completion dialog apart from other dialogs shown, such as
        // the date picker. The last such dialog still showing is the one returned.
        waitFor("the dialog") { found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.btnAnother) != null }; found != null }
        return found!!
    }

    @Test
    fun failedRequestsForSeveralAgeGroupsShowTheErrorInsteadOfCrashing() {
        // The online repository is built directly, so DataFacade's choice of repository plays no
        // part.
        val online = AssessmentRepositoryOnline(launch(HomeScreen::class.java))
        server.stop()
        // Clears earlier toasts so only the toasts of these calls are counted.
        ShadowToast.reset()
        var called = false
        online.getLearnerAssessmentQuestions(listOf(1, 2), 0) { called = true }
        online.getLearnerAssessmentResponses(listOf(1, 2), 0, 0) { called = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(called)
        // There is one toast for each call, though each call covers two age groups, and no
        // callback runs.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("We are experiencing a technical error right now. Please try again later.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineCompetencyResponsesAreThoseOfTheAskedLearners() {
        val activity = launch(HomeScreen::class.java)
        setConnected(false)
        val offline = DataFacade(activity).assessmentRepository
        offline.saveCompetenciesLearnerAssessmentResponse(2, listOf(AssessmentResponse(learner_id = "504", question_id = 501, response = "Left"),
            AssessmentResponse(learner_id = "506", question_id = 501, response = "Right"))) {}
        // Of the two saved competency responses, only the asked learner's comes back.
        assertEquals(listOf("506 Right"), read<List<AssessmentResponse>> { offline.getCompetenciesLearnerAssessmentResponses(2, 0, 0, listOf("506"), it) }
            .map { "${it.learner_id} ${it.response}" })
    }
}
