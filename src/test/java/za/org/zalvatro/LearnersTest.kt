/*
 * Covers the Learner flow of the home screen under Robolectric against the stub server: search by
 * keyword, age group and class; the learner's page with its payment status; the payment record;
 * past assessments and their archive; the PDF download; and parent communication. Tests change
 * server.state before launching the screen, then reach pages through find, openLearner and
 * openArchive, which each wait for their page and its data. Results are compared as lists of
 * strings built by rows, which joins chosen text views of each laid-out row with "|". The last two
 * tests load a page directly, with data put into DataManager or into the fragment's arguments.
 */
package za.org.zalvatro

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lowagie.text.pdf.PRStream
import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.MyLearners.ViewLearner.SelectArchiveFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.SelectCommunicationFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLastAssessmentStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewPaymentRecordFragment
import za.org.zalvatro.stubserver.jsonOf
import java.io.File

/** The Learner entry of the home page and the pages it leads to. */
@Config(qualifiers = "h1000dp")
class LearnersTest : AppTestSupport() {

    @Test
    fun findsLearnersByKeywordAgeGroupClassAndAll() {
        // Naledi has left the school
        server.state.learner("504")!!.addProperty("is_active", 0)
        val home = home()
        home.click(R.id.btnLearner)

        // No match keeps the search page open and shows the no-match toast.
        home.find("zzz")
        settle("the no-match message") { ShadowToast.getTextOfLatestToast() == "No learner found for the selected criteria" }
        assertTrue(home.page() is ViewLearnerStep1Fragment)

        // names() keeps only the name part of each row. A keyword search gives an empty crumb.
        assertEquals("" to listOf("Lwazi Mokoena"), home.find("mokoena").names())
        // Age group position 2 is 4-5 Years. The learner made inactive above is still listed here.
        assertEquals("4-5 Years" to listOf("Naledi Khumalo", "Sibusiso Ndlovu", "Ayanda Zulu"), home.find(ageGroup = 2).names())
        // Class position 2 is Ladybirds, and the crumb names the class.
        assertEquals("Ladybirds" to listOf("Kagiso Molefe", "Naledi Khumalo", "Sibusiso Ndlovu"), home.find(klass = 2).names())
        // With both filters set, the crumb joins age group and class with a colon.
        assertEquals("3-4 Years: Ladybirds" to listOf("Kagiso Molefe"), home.find(ageGroup = 1, klass = 2).names())
        // View All drops the chosen filters
        assertEquals("VIEW ALL LEARNERS" to listOf(
            "Amahle Dlamini|active|3-4 Years|Butterflies",
            "Lwazi Mokoena|active|3-4 Years|Butterflies",
            "Kagiso Molefe|active|3-4 Years|Ladybirds",
            "Naledi Khumalo|L|4-5 Years|Ladybirds",
            "Sibusiso Ndlovu|dormant|4-5 Years|Ladybirds",
            "Ayanda Zulu|active|4-5 Years|Butterflies"
        ), home.find(ageGroup = 1, klass = 2, button = R.id.btnViewAll))
    }

    @Test
    fun learnerPageShowsDetailsAndPaymentStatus() {
        val home = home()
        home.openLearner("Lwazi Mokoena")
        // Dates show as dd-MMM-yyyy, except the payment status, which holds the latest payment's
        // date as the server stores it.
        assertEquals(listOf("Lwazi Mokoena", "02-Nov-2020", "3-4 Years", "Butterflies", "20-Nov-2023", "15-Jan-2024", "2024-10-02"),
            listOf(R.id.tv_learner_name, R.id.tv_date_of_birth, R.id.tv_age_group, R.id.tv_class, R.id.tv_enrolled_at, R.id.tv_started_on, R.id.total_payment).map { home.text(it) })
        // this month's fee is still due
        assertEquals(colour(R.color.red_color), home.findViewById<TextView>(R.id.total_payment)!!.currentTextColor)

        home.onBackPressed()
        home.openLearner("Amahle Dlamini")
        // A learner with no payments shows No Payments, also in red.
        assertEquals("Amahle Dlamini" to "No Payments", home.text(R.id.tv_learner_name) to home.text(R.id.total_payment))
        assertEquals(colour(R.color.red_color), home.findViewById<TextView>(R.id.total_payment)!!.currentTextColor)
    }

    @Test
    fun paymentRecordListsTheLearnersPayments() {
        val home = home()
        home.openLearner("Lwazi Mokoena")
        home.click(R.id.btnPaymentRecord)
        // Both stub payments are listed oldest first, each as the received date and the amount in
        // rands.
        assertEquals(listOf("2024-09-03|R450", "2024-10-02|R400"), home.paymentRecord())
    }

    @Test
    fun pastAssessmentsShowTheChosenArchivesResultsAndAnswers() {
        val home = home()
        home.openLearner("Lwazi Mokoena")
        home.click(R.id.btnPastAssessments)
        home.waitForPage(SelectArchiveFragment::class.java)
        val archives = home.findViewById<Spinner>(R.id.spinner_lookup_archive)!!
        // The archive spinner offers the current assessment first, then the archived one by its
        // date.
        assertEquals(listOf("CURRENT ASSESSMENT", "2024-11-29"), (0 until archives.count).map { archives.getItemAtPosition(it).toString() })

        // nothing is assessed yet this year
        home.click(R.id.btnNext)
        // Waits for all four area rows. In the current assessment each development area scores No,
        // and Competencies has no score.
        settle("the current results") { home.page() is ViewLastAssessmentStep1Fragment && home.list(R.id.rvResult).childCount == 4 }
        assertEquals("Assessment Not Started", home.text(R.id.tv_completed_text))
        assertEquals(listOf("Physical Development|No", "Cognitive Development|No", "Language and Communication|No", "Competencies|"),
            home.rows(R.id.rvResult, R.id.tv_development_area, R.id.tv_score))

        home.onBackPressed()
        // Back on the archive page, openArchive picks the archived assessment at position 1.
        home.openArchive()
        assertEquals(listOf("Lwazi Mokoena", "Assessment Completed on", "18-Nov-2024", "Lwazi has grown in confidence this year and enjoys outdoor play."),
            listOf(R.id.tv_learner_name, R.id.tv_completed_text, R.id.tv_date, R.id.tv_comment).map { home.text(it) })
        // Yes 2 + Developing 1 of 4 is 75%; Yes alone 100%; No and unanswered 0%; competencies get no rating
        assertEquals(listOf("Physical Development|Developing", "Cognitive Development|Yes", "Language and Communication|No", "Competencies|"),
            home.rows(R.id.rvResult, R.id.tv_development_area, R.id.tv_score))

        // The first area's View button opens that area's questions, each with its answer.
        home.list(R.id.rvResult).getChildAt(0).findViewById<View>(R.id.tvView)!!.performClick()
        settle("the area's answers") { home.page() is ViewLastAssessmentStep2Fragment && home.list(R.id.rv_answers).childCount > 0 }
        assertEquals("Physical Development", home.text(R.id.tv_development_area))
        assertEquals(listOf("Can hop on one foot|Yes", "Can catch a large ball with both hands|Developing"),
            home.rows(R.id.rv_answers, R.id.tv_question, R.id.tv_score))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun downloadWritesThePdfAndOffersItToAViewer() {
        val home = home()
        home.openLearner("Lwazi Mokoena")
        home.click(R.id.btnPastAssessments)
        home.waitForPage(SelectArchiveFragment::class.java)
        home.openArchive()

        // Download writes the report and starts a viewer for it. The test waits for that started
        // activity.
        home.click(R.id.btnDownload)
        settle("the viewer") { shadowOf(home).peekNextStartedActivity() != null }
        val viewer = shadowOf(home).nextStartedActivity
        // The file name joins first and last name with underscores, then the assessment's
        // completion timestamp, then _assessment.pdf.
        val name = "Lwazi_Mokoena_2024-11-18 09:34:00_assessment.pdf"
        assertEquals(listOf(Intent.ACTION_VIEW, "za.org.zalvatro.provider", name), listOf(viewer.action, viewer.data!!.authority, viewer.data!!.lastPathSegment))
        // The viewer is granted read permission on the provider URI so it can open the file.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The PDF is read back from SubDir under the app's external Downloads directory.
        val pdf = PdfReader(File(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SubDir"), name).readBytes())
        // Walks the cross-reference table and keeps every stream whose subtype is Image.
        val images = (0 until pdf.xrefSize).mapNotNull { pdf.getPdfObject(it) as? PRStream }.filter { it.get(PdfName.SUBTYPE) == PdfName.IMAGE }
        // the start page, the learner's details, the four areas and the comment, each drawn (not all white)
        assertEquals(7, images.size)
        // Any byte other than 0xFF in an image's raw stream counts as drawn content.
        assertTrue(images.all { image -> PdfReader.getStreamBytes(image).any { it != 0xFF.toByte() } })
        // After the download, the results page is shown again.
        settle("the results page again") { home.page() is ViewLastAssessmentStep1Fragment }

        // checkActivities(true) makes Robolectric resolve started intents. With no viewer
        // installed the start fails, and the app shows its no-viewer toast.
        shadowOf(app as Application).checkActivities(true)
        home.click(R.id.btnDownload)
        settle("the no-viewer message") { ShadowToast.getTextOfLatestToast() == "No Application available to view pdf" }
        settle("the results page again") { home.page() is ViewLastAssessmentStep1Fragment }

        // an assessment without questions still gets its report
        server.state.questions.clear()
        // Going back and pressing Next loads the results again, now with the question list empty
        // on the server.
        home.onBackPressed()
        home.waitForPage(SelectArchiveFragment::class.java)
        home.click(R.id.btnNext)
        home.waitForPage(ViewLastAssessmentStep1Fragment::class.java)
        // Toasts are cleared so the wait below sees only this download's message.
        ShadowToast.reset()
        home.click(R.id.btnDownload)
        settle("the no-viewer message") { ShadowToast.getTextOfLatestToast() == "No Application available to view pdf" }
        // The report is still written. With no completion timestamp, the part of the name between
        // the underscores is empty.
        assertTrue(File(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SubDir"), "Lwazi_Mokoena__assessment.pdf").exists())
    }

    @Test
    fun parentCommunicationShowsTheLearnersStoredAnswers() {
        // Builds a stored parent-communication answer in the stub server's form, always with the
        // same creation time.
        fun answer(learner: String, question: Int, response: String) = jsonOf("age_group_id" to 0, "learner_id" to learner,
            "question_id" to question, "response" to response, "response_comment" to "", "created_at" to "2025-02-14 10:00:00")
        // The answer for learner 501 belongs to another learner and must not appear. Only the two
        // answers for 502, the learner opened below, are expected.
        server.state.competencyAnswers += listOf(answer("501", 601, "No"), answer("502", 601, "Yes"), answer("502", 602, "Please pack a sun hat"))
        val home = home()
        home.openLearner("Lwazi Mokoena")
        home.click(R.id.btnCommunication)
        home.waitForPage(SelectCommunicationFragment::class.java)
        // Next on the communication page opens the same answers page the assessments use, titled
        // Parent Communication.
        home.click(R.id.btnNext)
        settle("the answers") { home.page() is ViewLastAssessmentStep2Fragment && home.list(R.id.rv_answers).childCount > 0 }
        assertEquals("Parent Communication", home.text(R.id.tv_development_area))
        // A Yes/No question shows its answer, and a free-text question shows the typed text in the
        // score column.
        assertEquals(listOf("Took part in this week's theme activities|Yes", "Message to the parents|Please pack a sun hat"),
            home.rows(R.id.rv_answers, R.id.tv_question, R.id.tv_score))
    }

    /** Waits as waitFor does, letting the clock run so that delayed posts and layout passes happen. */
    private fun colour(id: Int) = ContextCompat.getColor(app, id)

    /**
     * Reads a view's text on the current page. The !! throws if the page has no view with that id.
     */
    private fun HomeScreen.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun HomeScreen.list(id: Int) = findViewById<RecyclerView>(id)!!

    /** The texts of [ids] in each shown row of the list [listId], joined by "|". */
    private fun HomeScreen.rows(listId: Int, vararg ids: Int): List<String> {
        val list = list(listId)
        // Only laid-out children are read, so rows scrolled out of view are left out.
        return (0 until list.childCount).map { i -> ids.joinToString("|") { list.getChildAt(i).findViewById<TextView>(it)!!.text } }
    }

    /** Searches on ViewLearnerStep1Fragment; a hit gives the crumbs and the rows, then goes back to the search. */
    private fun HomeScreen.find(keyword: String = "", ageGroup: Int = 0, klass: Int = 0, button: Int = R.id.btnSearch): Pair<String, List<String>> {
        // Each call starts on the search page and relies on its own back press after a hit.
        waitForPage(ViewLearnerStep1Fragment::class.java)
        type(R.id.txtKeyword, keyword)
        // Both spinners are set on every call, to position 0 by default, so filters from a
        // previous call are replaced.
        findViewById<Spinner>(R.id.spinner_lookup_age_group)!!.setSelection(ageGroup)
        findViewById<Spinner>(R.id.spinner_lookup_class)!!.setSelection(klass)
        // Toasts are cleared so a toast seen below belongs to this search.
        ShadowToast.reset()
        click(button)
        // The wait ends on a toast, or on the results page with rows.
        settle("the search") { ShadowToast.getTextOfLatestToast() != null || (page() is ViewLearnerStep2Fragment && list(R.id.rv_learners_list).childCount > 0) }
        // When the search page is still showing, the result is an empty crumb and no rows.
        if (page() !is ViewLearnerStep2Fragment) return "" to emptyList()
        // Each row gives name, status, age group and class, in that order.
        val found = text(R.id.tvSearchCats) to rows(R.id.rv_learners_list, R.id.tv_learner_name, R.id.tv_learner_status, R.id.tv_learner_ageGroup, R.id.tv_learner_class)
        // Goes back to the search page before returning, so the next find can start there.
        onBackPressed()
        return found
    }

    /**
     * Keeps the crumb and cuts each row down to its name.
     */
    private fun Pair<String, List<String>>.names() = first to second.map { it.substringBefore("|") }

    /** From the home page or the learner list, opens the page of the learner named [name] once it is loaded. */
    private fun HomeScreen.openLearner(name: String) {
        // From any page but the results page, View All lists every learner first. On the results
        // page, the list already shown is used.
        if (page() !is ViewLearnerStep2Fragment) {
            click(R.id.btnLearner)
            waitForPage(ViewLearnerStep1Fragment::class.java)
            click(R.id.btnViewAll)
            settle("the learner list") { page() is ViewLearnerStep2Fragment && list(R.id.rv_learners_list).childCount > 0 }
        }
        // Only laid-out rows are searched, so the learner must be visible. first throws if no row
        // has that name.
        val list = list(R.id.rv_learners_list)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_learner_name)!! }.first { it.text == name }.performClick()
        // The wait checks for this learner's name and a filled payment status, so the page of a
        // learner opened earlier is not taken for it.
        settle("the learner page") { page() is ViewLearnerStep3Fragment && text(R.id.tv_learner_name) == name && text(R.id.total_payment).isNotEmpty() }
    }

    /** On SelectArchiveFragment, opens the results of the learner's archived assessment. */
    private fun HomeScreen.openArchive() {
        waitForPage(SelectArchiveFragment::class.java)
        // Position 1 is the first archive after CURRENT ASSESSMENT.
        findViewById<Spinner>(R.id.spinner_lookup_archive)!!.setSelection(1)
        click(R.id.btnNext)
        // The archived results are ready once four area rows and the comment are shown.
        settle("the archived results") { page() is ViewLastAssessmentStep1Fragment && list(R.id.rvResult).childCount == 4 && text(R.id.tv_comment).isNotEmpty() }
    }

    /**
     * Reads each payment row as received date and amount joined by "|", once at least one row is
     * shown.
     */
    private fun HomeScreen.paymentRecord(): List<String> {
        settle("the payment record") { page() is ViewPaymentRecordFragment && findViewById<android.widget.LinearLayout>(R.id.ll_payment_records)!!.childCount > 0 }
        val rows = findViewById<android.widget.LinearLayout>(R.id.ll_payment_records)!!
        return (0 until rows.childCount).map { i -> listOf(R.id.tv_received_on_date, R.id.tv_amount_paid).joinToString("|") { rows.getChildAt(i).findViewById<TextView>(it)!!.text } }
    }

    @Test
    fun communicationDateIsPickedFromTheCalendar() {
        val home = home()
        home.openLearner("Lwazi Mokoena")
        home.click(R.id.btnCommunication)
        home.waitForPage(SelectCommunicationFragment::class.java)
        // Tapping the date field opens the date picker read below.
        home.click(R.id.txtDateOfCommunication)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 2, 7); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // DatePicker months count from zero, so the picked month 2 shows as Mar.
        waitFor("the picked date") { home.text(R.id.txtDateOfCommunication) == "07-Mar-2025" }
    }

    @Test
    fun pastAssessmentsOfALearnerWithoutAnAgeGroupAskForAnArchive() {
        val home = home()
        home.openLearner("Amahle Dlamini")
        // her age group is taken away on the server while the list is open
        home.onBackPressed()
        // Learner 501 loses its age group on the server. The second openLearner opens the learner
        // again from the list.
        server.state.learner("501")!!.remove("age_group_id")
        home.openLearner("Amahle Dlamini")
        home.click(R.id.btnPastAssessments)
        home.waitForPage(SelectArchiveFragment::class.java)
        // Next with no archive chosen only shows this toast and leaves the archive page in place.
        home.click(R.id.btnNext)
        assertEquals("Please select an archive.", ShadowToast.getTextOfLatestToast())
        assertTrue(home.page() is SelectArchiveFragment)
    }

    @Test
    fun learnerListShowsItsRowsAtOnceWhenTheAgeGroupsAndClassesHaveNotLoaded() {
        // The screen is launched without the home helper's setup, and the page is loaded directly
        // below.
        val home = launch(HomeScreen::class.java)
        // Empty age-group and class lists, with one learner in the results, make the row show
        // without its age group or class.
        DataManager.ageGroupInfoList = emptyList()
        DataManager.classInfoList = emptyList()
        DataManager.learnerSearchResults = listOf(Learner(id = "506", first_name = "Ayanda", last_name = "Zulu", age_group_id = 2, class_id = "1"))
        home.loadPage(ViewLearnerStep2Fragment())
        settle("the row") { home.page() is ViewLearnerStep2Fragment && home.list(R.id.rv_learners_list).childCount == 1 }
        // The learner reads active, and the age group and class columns come out empty.
        assertEquals(listOf("Ayanda Zulu|active||"), home.rows(R.id.rv_learners_list, R.id.tv_learner_name, R.id.tv_learner_status, R.id.tv_learner_ageGroup, R.id.tv_learner_class))
    }

    @Test
    fun anAnswerWithoutAnAreaShowsItsCommentInAReusedRow() {
        val home = launch(HomeScreen::class.java)
        // Forty answers in area 1 are followed by one with no area, so the list is long enough to
        // reuse rows when scrolled.
        val answers = List(40) { AssessmentResponse(development_area_id = 1, question_text = "Question $it", response = "Yes", comment = "Area note") } +
            AssessmentResponse(question_text = "Other", response = "No", comment = "Needs help")
        // The answers reach the fragment through its arguments, as a Parcelable array under this
        // key.
        home.loadPage(ViewLastAssessmentStep2Fragment().apply { arguments = Bundle().apply { putParcelableArray("learner_assessment_responses_by_area", answers.toTypedArray()) } })
        settle("the answers") { home.page() is ViewLastAssessmentStep2Fragment && home.list(R.id.rv_answers).childCount > 0 }
        // A very large scroll goes to the end of the list.
        home.list(R.id.rv_answers).scrollBy(0, 100000)
        // Waits until the last laid-out row is the answer with no area.
        settle("the last answer") { home.rows(R.id.rv_answers, R.id.tv_question).last() == "Other" }
        val comment = home.list(R.id.rv_answers).let { it.getChildAt(it.childCount - 1) }.findViewById<TextView>(R.id.tv_comment)!!
        // That row must show the answer's own comment and keep it visible.
        assertEquals("Needs help" to View.VISIBLE, comment.text.toString() to comment.visibility)
    }
}
