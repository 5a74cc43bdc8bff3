/*
 * Drives HomeScreen from the home page's Staff button to the archive picker, then the per-area
 * result page, then the per-question answer page, and reads what the app shows through view ids.
 * Both tests use AppTestSupport's home() and waitForPage, and the stub server's state. The second
 * test rewrites staff 31's archives and answers before it calls home(), so that seeding has to
 * come first for the app to load it. The expected percentages rest on answers worth 3 (Excellent),
 * 2 (Proficient), 1 (Needs Improvement) and 0 (Not Satisfactory). Each area is scored out of 3 per
 * question, and the overall score is the truncated mean of the areas.
 */
package za.org.zalvatro

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep1Fragment
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep2Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.SelectStaffArchiveFragment
import za.org.zalvatro.stubserver.jsonOf
import za.org.zalvatro.stubserver.s

/** The signed-in teacher's archived assessments, from the home page's Staff entry. */
class StaffTest : AppTestSupport() {

    /** The rows of [list], laid out so that all of them exist. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates child views only during a layout pass, and only for rows that fit
        // its bounds, so it is measured and then laid out 5000 pixels tall; without this,
        // childCount would be 0.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // childCount counts only attached children, so a list taller than the laid-out area would
        // come back short.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The !! makes a missing id fail the test at once, not compare against null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Each row's area and score. */
    private fun areas(result: View) = rows(result.findViewById(R.id.rvList)!!).map { it.text(R.id.tv_development_area) to it.text(R.id.tv_score) }

    /** Picks the archive at [position] of the Staff page's list (0 is the prompt) and opens its result. */
    private fun HomeScreen.openArchive(position: Int): View {
        val pick = waitForPage(SelectStaffArchiveFragment::class.java).requireView()
        // Position 0 is the "SELECT AN ASSESSMENT" prompt, so real archives start at 1, in the
        // order the spinner lists them.
        pick.findViewById<Spinner>(R.id.spinner_lookup_archive)!!.setSelection(position)
        pick.findViewById<View>(R.id.btnNext)!!.performClick()
        // Returns the step-1 result view, where the per-area list and the overall score live.
        return waitForPage(AssessmentResultStep1Fragment::class.java).requireView()
    }

    @Test
    fun teacherReadsAnArchivedAssessmentByArea() {
        val home = home()
        home.waitForPage(HomeFragment::class.java)
        home.click(R.id.btnStaff)
        val pick = home.waitForPage(SelectStaffArchiveFragment::class.java).requireView()
        val archives = pick.findViewById<Spinner>(R.id.spinner_lookup_archive)!!
        // The spinner's count includes the prompt, so one archive gives two entries.
        assertEquals(listOf("SELECT AN ASSESSMENT", "2024-11-29"), (0 until archives.count).map { archives.getItemAtPosition(it).toString() })
        // The selection is still on the prompt here, so Next must refuse with a toast and not open
        // a result.
        pick.findViewById<View>(R.id.btnNext)!!.performClick()
        assertEquals("Please select an archive.", ShadowToast.getTextOfLatestToast())

        // Archive 3: Excellent on the one planning question, Proficient on one of two classroom questions.
        val result = home.openArchive(1)
        // The overall score is the truncated mean of the three areas: (100 + 33 + 0) / 3 = 44.3,
        // shown as 44%.
        assertEquals("Thandi Nkosi", result.text(R.id.tvTeacherName))
        assertEquals("44%", result.text(R.id.tv_overall_score))
        // The not-assessed button stays hidden because this archive has answers.
        assertEquals(View.GONE, result.findViewById<View>(R.id.btn_show_not_assessed_message)!!.visibility)
        // The unanswered classroom question still counts 3 in the denominator: Proficient is 2 of
        // 6, which is 33%.
        assertEquals(listOf("Planning and Preparation" to "100%", "Classroom Management" to "33%", "Professional Conduct" to "0%"), areas(result))

        // Row 1 is Classroom Management, so its step-2 page should list that area's two questions.
        rows(result.findViewById(R.id.rvList)!!)[1].performClick()
        val answers = home.waitForPage(AssessmentResultStep2Fragment::class.java).requireView()
        assertEquals("Classroom Management", answers.text(R.id.tv_development_area))
        // A question with no stored answer shows "-" as its score.
        assertEquals(
            listOf("Keeps the class engaged during activities" to "-", "Handles conflict between learners calmly" to "Proficient"),
            rows(answers.findViewById(R.id.rvList)!!).map { it.text(R.id.tv_question) to it.text(R.id.tv_score) })
        // Back on the answers page must return to the step-1 result, not to the picker.
        answers.findViewById<View>(R.id.btnBack)!!.performClick()
        home.waitForPage(AssessmentResultStep1Fragment::class.java)
    }

    @Test
    fun answersScoreThreeToZeroAndEveryAreaCountsAlike() {
        val answers = server.state.archivedAnswers
        // Clears staff 31's seeded archives and answers so that only the three archives below
        // exist.
        server.state.archives.removeAll { it.s("staff_id") == "31" }
        answers.removeAll { it.s("staff_id") == "31" }
        // Adds one archive row for staff 31 and one archived answer per (question, response) pair,
        // all tied by archive_id.
        fun archive(id: Int, date: String, vararg marks: Pair<Int, String>) {
            server.state.archives.add(jsonOf("id" to id, "staff_id" to "31", "assessment_id" to 2, "age_group_id" to null, "archive_date" to date))
            for ((question, response) in marks) answers.add(jsonOf("archive_id" to id, "staff_id" to "31", "question_id" to question, "response" to response, "response_comment" to ""))
        }
        archive(3, "2024-11-29", 801 to "Needs Improvement", 802 to "Excellent", 803 to "Proficient", 804 to "Not Satisfactory")
        // Archive 4 answers only question 802, so Classroom Management is 1 of 6 = 16% and the
        // other areas are 0%.
        archive(4, "2025-06-30", 802 to "Needs Improvement")
        // Archive 5 has no answers at all.
        archive(5, "2025-11-28")
        val home = home()
        home.waitForPage(HomeFragment::class.java)
        home.click(R.id.btnStaff)

        // 1 of 3, 5 of 6 (truncated from 83.3), 0 of 3; overall the mean of the areas, not 6 of 12.
        var result = home.openArchive(1)
        assertEquals(listOf("Planning and Preparation" to "33%", "Classroom Management" to "83%", "Professional Conduct" to "0%"), areas(result))
        // (33 + 83 + 0) / 3 = 38.7, truncated to 38; pooling the marks, 6 of 12, would give 50%.
        assertEquals("38%", result.text(R.id.tv_overall_score))

        // A low score is a score: (0 + 16 + 0) / 3 shows as 05%, without the not-assessed message.
        result.findViewById<View>(R.id.btnSubmit)!!.performClick()
        result = home.openArchive(2)
        // The two-digit "05%" form is what the app shows for this score, and the test pins it.
        assertEquals("05%", result.text(R.id.tv_overall_score))
        assertEquals(View.GONE, result.findViewById<View>(R.id.btn_show_not_assessed_message)!!.visibility)

        result.findViewById<View>(R.id.btnSubmit)!!.performClick()
        result = home.openArchive(3)
        assertEquals("0%", result.text(R.id.tv_overall_score))
        // With no answers at all, the score reads 0% and the not-assessed button appears.
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.btn_show_not_assessed_message)!!.visibility)
        assertEquals("You have not yet been assessed", result.text(R.id.btn_show_not_assessed_message))
    }
}
