/*
 * Drives the home page's tools chooser into My Tools and the pages it opens, checking which
 * fragment shows and which ACTION_VIEW address the app hands to the system. The viewed helper
 * takes each started intent from the activity's Robolectric shadow, which consumes it, so every
 * click that opens a link is followed by one viewed call before the next. Some tests change the
 * stub server's state before home(), such as removing a week's preparation, and then check what
 * the app loads. Others read the state afterwards, polling with waitFor until the app's request
 * has been recorded. DataManager.schoolInstance picks the school whose code decides whether
 * Curriculum is usable.
 */
package za.org.zalvatro

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyCommunications.MyCurriculumStep1
import za.org.zalvatro.fragments.MyCommunications.MyCurriculumStep3
import za.org.zalvatro.fragments.MyCommunications.MyToolsFragment
import za.org.zalvatro.fragments.MyCommunications.NestFragment
import za.org.zalvatro.fragments.MyCommunications.NestRegistrationFragment
import za.org.zalvatro.fragments.MyCommunications.NewsLetterFragment
import za.org.zalvatro.fragments.MyCommunications.ReadingFragment
import za.org.zalvatro.fragments.MyCommunications.ReportingFragment
import za.org.zalvatro.fragments.MyCommunications.Term1NewsFragment
import za.org.zalvatro.fragments.MyCommunications.Term2NewsFragment
import za.org.zalvatro.fragments.MyCommunications.Term3NewsFragment
import za.org.zalvatro.fragments.MyCommunications.Term4NewsFragment
import za.org.zalvatro.fragments.MyCommunications.TrainingFragment
import za.org.zalvatro.stubserver.s

/** The home page's "tools" chooser, My Tools and the pages it opens. */
class ToolsTest : AppTestSupport() {
    /** Home page, "tools", then the chooser's entry [which] (0 My Tools, 1 Nest Registration). */
    private fun HomeScreen.tools(which: Int) {
        // The tools button exists only once the home page is showing.
        waitForPage(HomeFragment::class.java)
        // The click opens an AlertDialog chooser; the next line takes the latest dialog and clicks
        // its item at position which, passing which as the item id too.
        click(R.id.btnTools)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
    }

    private fun HomeScreen.myTools(): MyToolsFragment {
        tools(0)
        return waitForPage(MyToolsFragment::class.java)
    }

    /** The address of the page the app asked the system to show. */
    private fun viewed(from: Activity): String {
        var next: Intent? = null
        // Started intents may come after the click returns, so this polls until one is queued.
        waitFor("an activity to start") { next = shadowOf(from).nextStartedActivity; next != null }
        // Every link in these pages must be an ACTION_VIEW intent; the returned dataString is its
        // full URI.
        assertEquals(Intent.ACTION_VIEW, next!!.action)
        return next!!.dataString!!
    }

    private fun HomeScreen.shown(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun myToolsOpensEachPageAndGreysCurriculumForCodesStartingWith1() {
        val home = home()
        home.myTools()
        // The header shows the name of DataManager's current school.
        assertEquals("SUNFLOWER EDUCARE", home.shown(R.id.tv_schoolname1))
        for ((button, page) in listOf<Pair<Int, Class<out Fragment>>>(
            R.id.btnCurriculum to MyCurriculumStep1::class.java, R.id.btnResources to NestFragment::class.java,
            R.id.btnReading to ReadingFragment::class.java, R.id.btnNewsLetter to NewsLetterFragment::class.java,
            R.id.btnTraining to TrainingFragment::class.java, R.id.btnReporting to ReportingFragment::class.java
        )) {
            home.click(button)
            home.waitForPage(page)
            // Back pops the child page; waiting for My Tools again keeps the next button click
            // from running against the old page.
            home.onBackPressed()
            home.waitForPage(MyToolsFragment::class.java)
        }
        // R.id.home returns all the way to HomeFragment.
        home.click(R.id.home)
        home.waitForPage(HomeFragment::class.java)

        // School 14's ECD code starts with 1.
        DataManager.schoolInstance = DataManager.schoolList.first { it.id == 14 }
        home.myTools()
        val curriculum = home.findViewById<Button>(R.id.btnCurriculum)!!
        // With a code starting with 1, the Curriculum button's text is grey.
        assertEquals(app.getColor(R.color.gray_color), curriculum.currentTextColor)
        home.click(R.id.btnCurriculum)
        // Checked right after the click: the grey button opens no page, and My Tools stays on top.
        assertTrue(home.page() is MyToolsFragment)
    }

    @Test
    fun curriculumOpensTheCurrentWeekItsResourcesAndMovesOnWhenComplete() {
        val home = home()
        home.myTools()
        home.click(R.id.btnCurriculum)
        home.waitForPage(MyCurriculumStep1::class.java)
        home.click(R.id.btnSearch)
        // Search and the help button each open a fixed address.
        assertEquals("https://academy.example", viewed(home))
        home.click(R.id.btnCurriculumHelp)
        assertEquals("https://docs.example/1172/Online-Curriculum-Login-Guide.pdf?v=1648535737", viewed(home))

        home.click(R.id.btnCurriculumPDF)
        home.waitForPage(MyCurriculumStep3::class.java)
        // The preparation text fills in after MyCurriculumStep3 appears, so it is polled.
        waitFor("the preparation") { home.shown(R.id.prep_details) == "Make a name card for every learner and set out the welcome mat." }
        // The runs of spaces are part of the shown text and must match exactly.
        assertEquals(listOf("TERM       1", "WEEK       1", "SUBJECT      My New Class and Friends"),
            listOf(R.id.term_text, R.id.week_text, R.id.subject_text).map { home.shown(it) })
        home.click(R.id.btnDownload)
        // Download, voice note and course each open their own address for the week.
        assertEquals("https://assets.example/curriculum/901/term1-week1-lesson-plan.pdf", viewed(home))
        home.click(R.id.btnVoiceNote)
        assertEquals("https://assets.example/curriculum/902/term1-week1-voice-note.mp3", viewed(home))
        home.click(R.id.btnViewCourse)
        assertEquals("https://academy.example/curriculum/term1-week1", viewed(home))

        home.click(R.id.btnComplete)
        // Complete is only proven once the stub server records "12/41" in its completed
        // curriculum.
        waitFor("the stored completion") { "12/41" in server.state.completedCurriculum }
        home.onBackPressed()
        home.waitForPage(MyCurriculumStep1::class.java)
        home.click(R.id.btnCurriculumPDF)
        // After the completion, the same button opens week 3 of the seeded curriculum, not week 1
        // again.
        waitFor("the next week") { home.page() is MyCurriculumStep3 && home.shown(R.id.week_text) == "WEEK       3" }
        assertEquals("SUBJECT      My Body", home.shown(R.id.subject_text))
    }

    @Test
    fun resourceCentreAndNestRegistrationTellTheServerAndOpenThePortal() {
        val home = home()
        home.myTools()
        home.click(R.id.btnResources)
        home.waitForPage(NestFragment::class.java)
        home.click(R.id.Go_to_Resource_Center)
        // The portal address carries the teacher's email with @ encoded as %40.
        assertEquals("https://portal.example/login?email=thandi%40school.example", viewed(home))
        // Comparing the whole list shows the app told the server once, with TEACHER's email.
        waitFor("autoLoad") { server.state.autoLoadEmails == listOf(TEACHER) }

        home.onBackPressed()
        home.waitForPage(MyToolsFragment::class.java)
        home.click(R.id.home)
        // Entry 1 of the chooser is Nest Registration, reached from the home page.
        home.tools(1)
        home.waitForPage(NestRegistrationFragment::class.java)
        home.click(R.id.Go_to_Resource_Center)
        // Same portal login, with redirect=register added.
        assertEquals("https://portal.example/login?email=thandi%40school.example&redirect=register", viewed(home))
        // The second visit adds a second autoLoad call, so the list now holds TEACHER twice.
        waitFor("autoLoad") { server.state.autoLoadEmails == listOf(TEACHER, TEACHER) }
    }

    @Test
    fun readingTrainingReportingAndEachWeeksBulletinOpen() {
        val home = home()
        home.myTools()
        home.click(R.id.btnReading)
        home.waitForPage(ReadingFragment::class.java)
        home.click(R.id.go_to_Resource_Center)
        assertEquals("https://bookdash.org/books/", viewed(home))
        home.click(R.id.go_to_nalibali)
        assertEquals("https://nalibali.org/", viewed(home))
        // Training and Reporting both use a button with the id Go_to_Resource_Center, so one loop
        // checks both addresses.
        for ((button, url) in listOf(R.id.btnTraining to "https://academy.example", R.id.btnReporting to "https://portal.example/nest/reports")) {
            home.onBackPressed()
            home.waitForPage(MyToolsFragment::class.java)
            home.click(button)
            // The page class isn't pinned here, so this waits for any page other than My Tools
            // whose view exists.
            waitFor("the page") { home.page() !is MyToolsFragment && home.page()?.view != null }
            home.click(R.id.Go_to_Resource_Center)
            assertEquals(url, viewed(home))
        }

        home.onBackPressed()
        home.waitForPage(MyToolsFragment::class.java)
        home.click(R.id.btnNewsLetter)
        home.waitForPage(NewsLetterFragment::class.java)
        assertEquals("SUNFLOWER EDUCARE", home.shown(R.id.tv_schoolname1))
        // Each entry is a term button, the page it opens, and that page's week buttons, each
        // paired with the number its bulletin address must contain.
        val bulletins = listOf(
            Triple(R.id.btnTerm1, Term1NewsFragment::class.java, listOf(R.id.btnTerm11 to 494, R.id.btnTerm12 to 502, R.id.btnTerm13 to 496, R.id.btnTerm14 to 497, R.id.btnTerm15 to 498)),
            Triple(R.id.btnTerm2, Term2NewsFragment::class.java, listOf(R.id.btnTerm21 to 499, R.id.btnTerm22 to 738, R.id.btnTerm23 to 739, R.id.btnTerm24 to 733, R.id.btnTerm25 to 734)),
            Triple(R.id.btnTerm3, Term3NewsFragment::class.java, listOf(R.id.btnTerm31 to 735, R.id.btnTerm32 to 736, R.id.btnTerm33 to 761, R.id.btnTerm34 to 817, R.id.btnTerm35 to 818)),
            Triple(R.id.btnTerm4, Term4NewsFragment::class.java, listOf(R.id.btnTerm41 to 819, R.id.btnTerm42 to 820, R.id.btnTerm43 to 1658, R.id.btnTerm44 to 1659, R.id.btnTerm45 to 1660)))
        for ((term, page, weeks) in bulletins) {
            home.click(term)
            home.waitForPage(page)
            for ((week, id) in weeks) {
                home.click(week)
                // Only the start of the address is fixed; the rest after "Bulletin" is not
                // checked.
                assertTrue(viewed(home).startsWith("https://bulletins.example/$id/Bulletin"))
            }
            home.onBackPressed()
            home.waitForPage(NewsLetterFragment::class.java)
        }
        home.click(R.id.home)
        home.waitForPage(HomeFragment::class.java)
    }

    @Test
    fun curriculumWeekWithoutPreparationStaysOpen() {
        // Gson's add replaces week 41's "prep" with an empty array before home(), so the app loads
        // a week with no preparation.
        server.state.curriculum.first { it.s("id") == "41" }.add("prep", JsonArray())
        val home = home()
        home.myTools()
        home.click(R.id.btnCurriculum)
        home.waitForPage(MyCurriculumStep1::class.java)
        home.click(R.id.btnCurriculumPDF)
        home.waitForPage(MyCurriculumStep3::class.java)
        // Waits until the latest dialog has closed, meaning the week's loading is done.
        waitFor("the preparation") { !ShadowDialog.getLatestDialog().isShowing }
        // The page still shows week 1, with the preparation text left empty.
        assertEquals(listOf("WEEK       1", ""), listOf(R.id.week_text, R.id.prep_details).map { home.shown(it) })
    }
}
