/*
 * Drives the School entry of the home page through its five chooser entries (general information,
 * the two checklists, checklist results and the age-group update) against the stub server. Each
 * test calls home(), picks an entry with school, and then reads or taps views on the page it
 * reaches. It checks what was stored through server.state. The View extensions turn the pages'
 * lists into laid-out rows so that rows can be read and tapped. The checklist helpers chain
 * together: chooseLevel leads to the area page, openArea opens an area's questions, and answerRows
 * and answerKind then inspect the answer rows under those questions.
 */
package za.org.zalvatro

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.GeneralInfoFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.TemplateDevelopmentalAreasFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.TemplateQuestionsListFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.TemplateSelectFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.ViewTemplateResultsStep1Fragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.ViewTemplateResultsStep3Fragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.ViewTemplateResultsStep4Fragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.MoveAgeGroupStep1Fragment
import za.org.zalvatro.stubserver.jsonOf
import za.org.zalvatro.stubserver.s
import java.util.Locale

/** The pages of the home page's School entry, for school 12 of the signed-in teacher. */
class SchoolTest : AppTestSupport() {

    /** The rows of the list [id], laid out so that all of them exist. */
    private fun View.rows(id: Int): List<View> {
        // The !! makes a wrong id fail here with a null-pointer error rather than further on.
        val list = findViewById<RecyclerView>(id)!!
        // An unlaid-out RecyclerView has no children, so measuring with unspecified specs and
        // laying out into a tall 1000 by 5000 box makes it bind a child view for every item the
        // tests use.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Row order follows child order, so an index here is the item's position in the list.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    private fun View.checked(id: Int) = findViewById<CompoundButton>(id)!!.isChecked

    /** Picks [entry] of the School entry's chooser on the home page. */
    private fun HomeScreen.school(entry: Int) {
        // The chooser is only opened once the home page is showing, since btnSchool belongs to
        // that page.
        waitForPage(HomeFragment::class.java)
        // The tap shows an AlertDialog, and the latest dialog is taken as that chooser; the entry
        // index picks both the position and the id passed to performItemClick.
        click(R.id.btnSchool)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, entry, entry.toLong())
    }

    /** Waits until every loader has closed: the page has shown what it loaded. */
    private fun loaded() = waitFor("the loaders to close") { ShadowDialog.getShownDialogs().none { it.isShowing } }

    /** Waits for the latest dialog to be one with [id] (not a loader) and returns it. */
    private fun dialogWith(id: Int): Dialog {
        // The latest dialog can still be a loader, so this waits until it holds a view with the
        // given id.
        waitFor("a dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        return ShadowDialog.getLatestDialog()
    }

    /** Taps the area at [index] of the checklist's area page and waits for its questions. */
    private fun HomeScreen.openArea(areas: View, index: Int): View {
        // Rows are laid out again on every call, so an index stays valid after the list reloads.
        areas.rows(R.id.rv_development_area_list)[index].performClick()
        val page = waitForPage(TemplateQuestionsListFragment::class.java).requireView()
        // btnDone only becomes visible once the questions have arrived, which makes it the signal
        // that the page is ready.
        waitFor("the questions") { page.findViewById<View>(R.id.btnDone)!!.visibility == View.VISIBLE }
        return page
    }

    /** The school's answer row under each question of a checklist area. */
    private fun answerRows(questions: View) = questions.rows(R.id.rv_questions_list).map { it.rows(R.id.rv_schools_list).single() }

    /** Which answer an answer row offers: Yes/Developing/No, left/right or a typed one. */
    private fun View.answerKind() = listOf(R.id.rd_response, R.id.rd_competencies_response, R.id.tv_competencies_answer).single { findViewById<View>(it)!!.visibility == View.VISIBLE }

    /**
     * Level is the id of the Bronze, Silver or Gold button, so the caller must already be on the
     * level page.
     */
    private fun HomeScreen.chooseLevel(level: Int): View {
        waitForPage(TemplateSelectFragment::class.java).requireView().tap(level)
        return waitForPage(TemplateDevelopmentalAreasFragment::class.java).requireView()
    }

    /**
     * Each stored answer becomes one pipe-joined line in a fixed key order, and orEmpty turns an
     * absent key into an empty field. For example, an answer to 701 of Yes with no comment reads
     * 701|Yes|2||12|12|1.
     */
    private fun storedAnswers() = server.state.checklistAnswers.map {
        listOf("question_id", "response", "marks", "response_comment", "school_id", "template_type", "user_id").joinToString("|") { key -> it.s(key).orEmpty() }
    }

    @Test
    fun generalInformationShowsTheSchoolAndStoresEdits() {
        // Chooser entry 0 opens the general information page.
        val home = home()
        home.school(0)
        var page = home.waitForPage(GeneralInfoFragment::class.java).requireView()
        // The fields are only filled once every loader has closed, so assertions before this point
        // would see blanks.
        loaded()
        assertEquals(listOf("Sunflower Educare", "2041587", "14-Jan-2019", "01-Feb-2019", "40", "66/33"),
            listOf(R.id.txtSchoolName, R.id.txtECDCode, R.id.tvCommencementDate, R.id.tvGrowCommencementDate, R.id.txtTotalCapacity, R.id.tvTotalLearnersByGender).map { page.text(it) })
        assertEquals("Soweto", page.findViewById<Spinner>(R.id.citySpinner)!!.selectedItem.toString())
        assertTrue(page.checked(R.id.rd_lpayment_on) && page.checked(R.id.rd_caccess_off))

        page.findViewById<EditText>(R.id.txtSchoolName)!!.setText("Sunflower Educare Centre")
        page.findViewById<EditText>(R.id.txtTotalCapacity)!!.setText("45")
        page.tap(R.id.tvCommencementDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at zero, so month 1 here is February. It is stored as 2020-02-03
        // and shown as 03-Feb-2020.
        picker.updateDate(2020, 1, 3)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the date-set callback, so the field holds the new date
        // before saving.
        shadowOf(Looper.getMainLooper()).idle()
        page.findViewById<Spinner>(R.id.citySpinner)!!.setSelection(4)
        // Each tap switches its radio group to the other button, and the stored flags become 0 and
        // 1.
        page.tap(R.id.rd_lpayment_off)
        page.tap(R.id.rd_caccess_on)
        page.tap(R.id.btnSave)

        val done = dialogWith(R.id.tvMessage)
        assertEquals("General Information details has been updated successfully", done.findViewById<TextView>(R.id.tvMessage)!!.text.toString())
        // The stored school holds dates in year-month-day form, while the page shows them as
        // day-month name-year.
        val stored = server.state.school("12")!!
        // Row 4 is Johannesburg (id 1); the province was left on Gauteng (id 1).
        assertEquals(listOf("Sunflower Educare Centre", "45", "2020-02-03", "2019-02-01", "1", "1", "0", "1"),
            listOf("name", "capacity", "school_commencement_date", "ecd_start_date", "city_id", "region_id", "is_learner_payment", "is_caregiver_access").map { stored.s(it) })
        done.findViewById<View>(R.id.btnClose)!!.performClick()
        assertFalse(done.isShowing)

        // Going back and reopening the entry reloads the page from what was saved, not from the
        // fields still on screen.
        home.onBackPressed()
        home.school(0)
        page = home.waitForPage(GeneralInfoFragment::class.java).requireView()
        loaded()
        assertEquals(listOf("Sunflower Educare Centre", "03-Feb-2020", "45"), listOf(R.id.txtSchoolName, R.id.tvCommencementDate, R.id.txtTotalCapacity).map { page.text(it) })
        assertEquals("Johannesburg", page.findViewById<Spinner>(R.id.citySpinner)!!.selectedItem.toString())
        assertTrue(page.checked(R.id.rd_lpayment_off) && page.checked(R.id.rd_caccess_on))

        // An empty capacity is stored as none.
        page.findViewById<EditText>(R.id.txtTotalCapacity)!!.setText("")
        page.tap(R.id.btnSave)
        dialogWith(R.id.tvMessage)
        assertEquals(null, server.state.school("12")!!.s("capacity"))
    }

    @Test
    fun checklistAreaIsAnsweredStoredAndShownAgain() {
        val home = home()
        // Chooser entry 2 opens the ECD Programme checklist, whose Bronze level has three areas.
        home.school(2)
        var areas = home.chooseLevel(R.id.btnBronze)
        assertEquals(listOf("Premises and Safety", "Health and Nutrition", "Learning Programme"), areas.rows(R.id.rv_development_area_list).map { it.text(R.id.tv_development_area) })

        var questions = home.openArea(areas, 0)
        assertEquals(listOf("The premises are clean, safe and fenced", "A stocked first aid kit is available"), questions.rows(R.id.rv_questions_list).map { it.text(R.id.tv_question) })
        val (fence, firstAid) = answerRows(questions)
        assertEquals(R.id.rd_response, fence.answerKind())
        // Yes gives 2 marks and Developing gives 1, as the stored lines show. The comment is only
        // stored for the question it was typed under.
        fence.tap(R.id.rd_yes)
        fence.findViewById<EditText>(R.id.tv_comment)!!.setText("Fence mended in May")
        firstAid.tap(R.id.rd_developing)
        questions.tap(R.id.btnDone)

        val done = dialogWith(R.id.tv_message)
        assertEquals("The assessment for SUNFLOWER EDUCARE has been completed.", done.findViewById<TextView>(R.id.tv_message)!!.text.toString())
        // Both lines carry school 12, template type 12 (ECD Bronze) and user 1, and the unanswered
        // comment of 702 is empty.
        assertEquals(listOf("701|Yes|2|Fence mended in May|12|12|1", "702|Developing|1||12|12|1"), storedAnswers())
        done.findViewById<View>(R.id.btnClose)!!.performClick()

        // chooseLevel waits for the level page, so closing the done dialog has to lead back there.
        areas = home.chooseLevel(R.id.btnBronze)
        questions = home.openArea(areas, 0)
        val (fenceAgain, firstAidAgain) = answerRows(questions)
        // Reopening the area reads the stored answers back into the radio buttons and the comment.
        assertTrue(fenceAgain.checked(R.id.rd_yes) && firstAidAgain.checked(R.id.rd_developing))
        assertEquals("Fence mended in May", fenceAgain.text(R.id.tv_comment))
    }

    @Test
    fun eachChecklistOffersItsOwnBronzeSilverAndGold() {
        val home = home()
        // Entry 1 is Partial Care Facility with two areas per level, and entry 2 is ECD Programme
        // with three.
        for ((entry, checklist) in listOf(1 to "Partial Care Facility", 2 to "ECD Programme")) {
            home.school(entry)
            assertEquals("Select which version of the $checklist Checklist you wish to complete",
                home.waitForPage(TemplateSelectFragment::class.java).requireView().text(R.id.tv_help_message))
            for ((level, name) in listOf(R.id.btnBronze to "Bronze", R.id.btnSilver to "Silver", R.id.btnGold to "Gold")) {
                val areas = home.chooseLevel(level)
                assertEquals("$checklist - $name", areas.text(R.id.tv_assessmentnote))
                assertEquals(if (entry == 1) 2 else 3, areas.rows(R.id.rv_development_area_list).size)
                // One back press returns to the level page for the next level, and the press after
                // the loop returns to the home page for the next entry.
                home.onBackPressed()
            }
            home.onBackPressed()
        }
    }

    @Test
    fun emptyAreasSaySoAndCompetenciesTakeLeftRightOrTypedAnswers() {
        // ECD Bronze gets an area without questions and a competencies area.
        server.state.areas += listOf(24 to "Outdoor Play", 25 to "Competencies").map { (id, name) -> jsonOf("development_area_id" to id, "development_area_name" to name, "template_types" to listOf(12)) }
        // Both questions belong to area 25 and template 12, so they only show under ECD Bronze.
        // Their answer types choose which answer row is offered.
        server.state.questions += listOf(751 to "right_left", 752 to "input").map { (id, type) -> jsonOf("question_id" to id, "development_area_id" to 25, "question_text" to "Q$id", "answer_type" to type, "template_types" to listOf(12)) }
        val home = home()
        home.school(2)
        val areas = home.chooseLevel(R.id.btnBronze)
        // The two added areas follow the three defaults, so row 3 is the area without questions.
        areas.rows(R.id.rv_development_area_list)[3].performClick()
        waitFor("the no-questions message") { ShadowToast.getTextOfLatestToast() == "No assessment questions found" }
        // An area without questions stays on the area page and only shows a toast.
        assertTrue(home.page() is TemplateDevelopmentalAreasFragment)

        val questions = home.openArea(areas, 4)
        questions.tap(R.id.btnDone)
        // Done with nothing answered is refused by a toast, and nothing is stored.
        assertEquals("Please provide response to at least one assessment question.", ShadowToast.getTextOfLatestToast())
        val (hand, name) = answerRows(questions)
        assertEquals(listOf(R.id.rd_competencies_response, R.id.tv_competencies_answer), listOf(hand.answerKind(), name.answerKind()))
        hand.tap(R.id.rd_left)
        name.findViewById<EditText>(R.id.tv_competencies_answer)!!.setText("Sunflower")
        name.findViewById<EditText>(R.id.tv_comment)!!.setText("Neat letters")
        questions.tap(R.id.btnDone)
        dialogWith(R.id.tv_message)
        // Neither left/right nor typed answers earn marks, so both lines store 0, and the typed
        // text is stored as the response.
        assertEquals(listOf("751|Left|0||12|12|1", "752|Sunflower|0|Neat letters|12|12|1"), storedAnswers())
    }

    /**
     * Stores an answer directly on the server with an empty comment, for template type 12 (ECD
     * Bronze) or 14 (ECD Gold). created_at can be set so that one answer is newer than the rest.
     */
    private fun answer(template: Int, question: Int, response: String, at: String = "2025-03-03 09:00:00") =
        server.state.checklistAnswers.add(jsonOf("school_id" to "12", "template_type" to template, "question_id" to question, "response" to response, "response_comment" to "", "created_at" to at))

    /** Picks the checklist at [position] of the results page (0 is the prompt) and opens its results. */
    private fun HomeScreen.openResults(position: Int): View {
        val pick = waitForPage(ViewTemplateResultsStep1Fragment::class.java).requireView()
        // Positions 4, 5 and 6 are ECD Bronze, Silver and Gold in the tests below.
        pick.findViewById<Spinner>(R.id.spinner_lookup_template_type)!!.setSelection(position)
        pick.tap(R.id.tvNext)
        return waitForPage(ViewTemplateResultsStep3Fragment::class.java).requireView()
    }

    /**
     * Pairs each row's name with its score, so that areas and questions can be compared in one
     * list.
     */
    private fun View.scores(list: Int, name: Int) = rows(list).map { it.text(name) to it.text(R.id.tv_score) }

    @Test
    fun checklistResultsShowScoresByAreaAndQuestion() {
        // Learning Programme is left unanswered.
        for ((question, response) in listOf(701 to "Yes", 702 to "Developing", 712 to "Yes")) answer(12, question, response)
        answer(12, 711, "No", "2025-03-04 10:00:00")
        val home = home()
        home.school(3)
        // Next with only the prompt selected is refused by a toast.
        home.waitForPage(ViewTemplateResultsStep1Fragment::class.java).requireView().tap(R.id.tvNext)
        assertEquals("Please select at least one checklist", ShadowToast.getTextOfLatestToast())

        val result = home.openResults(4)
        // The date shown is the later created_at, the one of 711. The overall score is the mean of
        // 75, 50 and 0, which is 41.67 and is cut down to 41%.
        assertEquals(listOf("ECD Programme - Bronze", "04-Mar-2025", "41%"), listOf(R.id.tv_screen_title, R.id.tv_date, R.id.tv_age_group).map { result.text(it) })
        // Each question is out of 2 marks. Premises has Yes and Developing for 3 of 4 (75%),
        // Health has No and Yes for 2 of 4 (50%), and Learning Programme has no answers and scores
        // 0%.
        assertEquals(listOf("Premises and Safety" to "75%", "Health and Nutrition" to "50%", "Learning Programme" to "0%"), result.scores(R.id.rvResult, R.id.tv_development_area))
        result.rows(R.id.rvResult)[0].tap(R.id.tvView)
        val area = home.waitForPage(ViewTemplateResultsStep4Fragment::class.java).requireView()
        assertEquals("Premises and Safety", area.text(R.id.tv_development_area))
        // Per-question scores are marks out of 2: Yes gives 100% and Developing gives 50%.
        assertEquals(listOf("The premises are clean, safe and fenced" to "100%", "A stocked first aid kit is available" to "50%"), area.scores(R.id.rvResult, R.id.tv_question))
    }

    @Test
    fun checklistScoresYesTwoDevelopingOneNoZeroWithAreasCountingAlike() {
        for ((question, response) in listOf(701 to "Yes", 702 to "Yes", 703 to "Developing", 711 to "Yes", 712 to "Developing", 713 to "No", 721 to "No", 722 to "No")) answer(14, question, response)
        val home = home()
        home.school(3)

        // ECD Gold: 5 of 6 (83.3 truncated), 3 of 6, 0 of 4; overall the mean of the areas, not 8 of 16.
        var result = home.openResults(6)
        assertEquals(listOf("Premises and Safety" to "83%", "Health and Nutrition" to "50%", "Learning Programme" to "0%"), result.scores(R.id.rvResult, R.id.tv_development_area))
        // The overall score is (83.33 + 50 + 0) / 3 = 44.4, shown as 44%. Pooling all marks would
        // have given 8 of 16, or 50%.
        assertEquals("44%", result.text(R.id.tv_age_group))
        result.rows(R.id.rvResult)[1].tap(R.id.tvView)
        val area = home.waitForPage(ViewTemplateResultsStep4Fragment::class.java).requireView()
        // Health's 712 Developing, 711 Yes and 713 No are listed in question order as 100, 50 and
        // 0, so the area list and the area's header both show 50%.
        assertEquals(listOf("100%", "50%", "0%"), area.scores(R.id.rvResult, R.id.tv_question).map { it.second })
        assertEquals("50%", area.text(R.id.tv_age_group))

        // ECD Silver was never answered: every question counts as unanswered.
        area.tap(R.id.btnBack)
        // Two btnBack taps lead from the area page through the results page back to the checklist
        // picker.
        home.waitForPage(ViewTemplateResultsStep3Fragment::class.java).requireView().tap(R.id.btnBack)
        result = home.openResults(5)
        // A template with no stored answers shows NOT STARTED in place of a date.
        assertEquals("NOT STARTED", result.text(R.id.tv_date))
        assertEquals(listOf("0%", "0%", "0%"), result.scores(R.id.rvResult, R.id.tv_development_area).map { it.second })
    }

    @Test
    fun updateAgeGroupTicksEveryLearnerThroughSelectAll() {
        val home = home()
        home.school(4)
        val page = home.waitForPage(MoveAgeGroupStep1Fragment::class.java).requireView()
        // The last row of rvlist holds no learner, so it is dropped before reading the check
        // boxes.
        val boxes = page.rows(R.id.rvlist).dropLast(1).map { it.findViewById<CheckBox>(R.id.chk_learner)!! }
        assertEquals(listOf("Amahle Dlamini", "Lwazi Mokoena", "Kagiso Molefe", "Naledi Khumalo", "Sibusiso Ndlovu", "Ayanda Zulu"), boxes.map { it.text.toString() })
        val all = page.findViewById<CheckBox>(R.id.chkConfirm)!!

        // Ticking five of the six learners leaves select-all off, and ticking the sixth turns it
        // on. Clearing any one learner turns it off again.
        boxes.dropLast(1).forEach { it.performClick() }
        assertFalse(all.isChecked)
        boxes.last().performClick()
        assertTrue(all.isChecked)
        boxes[2].performClick()
        assertFalse(all.isChecked)
        all.performClick()
        assertTrue(boxes.all { it.isChecked })
        // Clearing select-all clears every learner and also empties the fragment's learners list.
        all.performClick()
        assertTrue(boxes.none { it.isChecked })
        assertEquals(emptyList<Any>(), (home.page() as MoveAgeGroupStep1Fragment).learners)
    }

    @Test
    fun checklistAreaWithoutStoredAnswersCanBeAnswered() {
        val home = home()
        home.school(2)
        val areas = home.chooseLevel(R.id.btnBronze)
        // The questions load online; once they are back, the page opens offline, where no answers are stored.
        areas.rows(R.id.rv_development_area_list)[0].performClick()
        // Idling first runs the tap, which sends the request for the questions.
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 15000
        // The loop waits, for at most 15 seconds, until work lands on the idle main looper. That
        // work is the network reply, and only after it does the connection drop, so the page then
        // opens offline where no answers are stored.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        setConnected(false)
        val questions = home.waitForPage(TemplateQuestionsListFragment::class.java).requireView()
        waitFor("the questions") { questions.findViewById<View>(R.id.btnDone)!!.visibility == View.VISIBLE }
        // Reconnecting before Done lets the answer reach the server.
        setConnected(true)
        answerRows(questions)[0].tap(R.id.rd_yes)
        questions.tap(R.id.btnDone)
        dialogWith(R.id.tv_message)
        // One Yes answer to 701 is stored with 2 marks, even though the page started with nothing
        // stored.
        assertEquals(listOf("701|Yes|2||12|12|1"), storedAnswers())
    }

    @Test
    fun generalInformationStoresItsDatesOnADeviceInFrench() {
        val device = Locale.getDefault()
        // Changes the default locale for the whole process, so the finally block puts the device's
        // own locale back for later tests.
        Locale.setDefault(Locale.FRENCH)
        try {
            val home = home()
            home.school(0)
            val page = home.waitForPage(GeneralInfoFragment::class.java).requireView()
            loaded()
            page.tap(R.id.tvCommencementDate)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2020, 1, 3); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            shadowOf(Looper.getMainLooper()).idle()
            // Even under French, the page shows English month abbreviations.
            assertEquals(listOf("03-Feb-2020", "01-Feb-2019"), listOf(R.id.tvCommencementDate, R.id.tvGrowCommencementDate).map { page.text(it) })
            page.tap(R.id.btnSave)
            dialogWith(R.id.tvMessage)
            // Both dates are stored in year-month-day form, including the one the test never
            // changed.
            assertEquals(listOf("2020-02-03", "2019-02-01"), listOf("school_commencement_date", "ecd_start_date").map { server.state.school("12")!!.s(it) })
        } finally {
            Locale.setDefault(device)
        }
    }
}
