/*
 * Drives the Fees flow of the home screen under Robolectric against the stub server: each test
 * opens the Fees page, runs searches through the search helper, and checks the listed rows, the
 * confirm and success dialogs, and the payments kept in server.state. Payments are seeded with
 * paid before the screen is launched, so the list the app fetches already takes them into account.
 * The search helper turns a hit into its crumb text plus one "name|tick|fee" string per learner
 * row. The payment-record helper reads the learner's record page the same way, as "date|Rn"
 * strings, so assertions compare plain lists.
 */
package za.org.zalvatro

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyLearners.RecordFees.RecordFeesStep1Fragment
import za.org.zalvatro.fragments.MyLearners.RecordFees.RecordFeesStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep2Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep3Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewPaymentRecordFragment
import za.org.zalvatro.stubserver.jsonOf
import java.time.LocalDate
import java.time.YearMonth

/** The Fees entry of the home page and the pages it leads to. */
@Config(qualifiers = "h1000dp")
class FeesTest : AppTestSupport() {

    @Test
    fun searchesByKeywordAgeGroupAndMonth() {
        // Seeds learner 501 as paid for last month, so a last-month search treats that learner as
        // paid while a this-month search still lists them as owing.
        paid("501", YearMonth.now().minusMonths(1), 450)
        val home = home()
        home.click(R.id.btnFees)

        // A keyword that matches nobody leaves the app on the first search page, and search
        // returns an empty pair, so the toast text is checked on its own.
        home.search("zzz")
        settle("the no-match message") { ShadowToast.getTextOfLatestToast() == "No learner found for the selected criteria" }
        assertTrue(home.page() is RecordFeesStep1Fragment)

        // With no filters the crumb reads RECORD ALL LEARNERS and every unpaid learner is listed
        // unticked with their fee. onBackPressed after each search returns to the first page,
        // which the next search call waits for.
        assertEquals("RECORD ALL LEARNERS" to listOf("Amahle Dlamini|-|450", "Ayanda Zulu|-|500", "Kagiso Molefe|-|400",
            "Lwazi Mokoena|-|450", "Naledi Khumalo|-|500", "Sibusiso Ndlovu|-|500"), home.search().also { home.onBackPressed() })
        // Amahle paid last month's fee, so only a search by name lists her for last month, ticked
        assertEquals(listOf("Ayanda Zulu", "Kagiso Molefe", "Lwazi Mokoena", "Naledi Khumalo", "Sibusiso Ndlovu"),
            home.search(lastMonth = true).also { home.onBackPressed() }.second.map { it.substringBefore("|") })
        // The keyword matches regardless of case: the upper-case keyword still finds the learner,
        // and a keyword search gives an empty crumb.
        assertEquals("" to listOf("Amahle Dlamini|ticked|450"), home.search("AMAHLE", lastMonth = true).also { home.onBackPressed() })
        // Age group position 2 narrows to the 4-5 Years group, and the crumb names the group.
        // There is no back press, so the results stay open for the next check.
        assertEquals("4-5 Years" to listOf("Ayanda Zulu|-|500", "Naledi Khumalo|-|500", "Sibusiso Ndlovu|-|500"), home.search(ageGroup = 2))
        // The first listed row's tick box is enabled, so it can still be ticked.
        assertTrue(home.list().getChildAt(0).findViewById<CheckBox>(R.id.chk_learner)!!.isEnabled)
    }

    @Test
    fun recordsTheTickedFeesAndTheServerKeepsThem() {
        val home = home()
        home.click(R.id.btnFees)
        home.search()
        // Row 0 is ticked and its fee field set to 300. Focus is requested before setText, as when
        // a user types into the field.
        home.row(0).findViewById<CheckBox>(R.id.chk_learner)!!.performClick()
        home.row(0).findViewById<EditText>(R.id.tv_learner_fee)!!.apply { requestFocus(); setText("300") }
        // Row 2 is ticked at its listed fee of 400, so the confirm dialog later totals 300 + 400 =
        // R700.
        home.row(2).findViewById<CheckBox>(R.id.chk_learner)!!.performClick()
        // ticked by mistake, then unticked
        home.row(1).findViewById<CheckBox>(R.id.chk_learner)!!.performClick()
        home.row(1).findViewById<CheckBox>(R.id.chk_learner)!!.performClick()
        // Row 6 follows the six learner rows and holds the submit button. Idling the main looper
        // lets the confirm dialog show before it is read.
        home.row(6).findViewById<Button>(R.id.btnSubmit)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val confirm = ShadowDialog.getLatestDialog()
        // Two ticked learners, 300 + 400, give the count 2 and the total R700. Row 1, ticked and
        // then unticked, is not counted.
        assertEquals("Fees Recorded: 2  Total Amount: R700", confirm.findViewById<TextView>(R.id.tv_attendance_confirm_notes)!!.text.trim())
        confirm.findViewById<Button>(R.id.btnConfirm)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming without ticking the dialog's checkbox only shows this toast.
        assertEquals("Please read and tick the checkbox above.", ShadowToast.getTextOfLatestToast())
        // The stub server starts with two payments, so a size of 2 shows that nothing was posted
        // yet.
        assertEquals(2, server.state.payments.size)

        // With the checkbox ticked the same button posts the fees. The success dialog is
        // recognised by its well-done text view.
        confirm.findViewById<CheckBox>(R.id.chk_confirm)!!.isChecked = true
        confirm.findViewById<Button>(R.id.btnConfirm)!!.performClick()
        settle("the success message") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_welldone_message) != null }
        val success: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Learner fees have been successfully recorded", success.findViewById<TextView>(R.id.tv_welldone_message)!!.text)
        val month = YearMonth.now().toString()
        // drop(2) skips the two starting payments. Each new payment carries the learner id, this
        // month as yyyy-MM from YearMonth.toString, and the amount typed or listed.
        assertEquals(listOf("501|$month|300", "503|$month|400"), server.state.payments.drop(2).map { "${it["learner_id"].asString}|${it["fee_month"].asString}|${it["amount_paid"]}" })
        success.findViewById<Button>(R.id.btnClose)!!.performClick()
        // Closing the success dialog returns to the home page.
        home.waitForPage(HomeFragment::class.java)

        // a later search no longer lists them as owing
        home.click(R.id.btnFees)
        // The two learners just paid (rows 0 and 2) drop out of a this-month search; the other
        // four remain.
        assertEquals(listOf("Ayanda Zulu", "Lwazi Mokoena", "Naledi Khumalo", "Sibusiso Ndlovu"), home.search().second.map { it.substringBefore("|") })
        // Two back presses leave the results page and then the search page, reaching home.
        home.onBackPressed()
        home.onBackPressed()
        home.waitForPage(HomeFragment::class.java)

        // the learner's page shows this month paid, and the payment record the amount received
        home.click(R.id.btnLearner)
        home.waitForPage(ViewLearnerStep1Fragment::class.java)
        home.type(R.id.txtKeyword, "Amahle")
        home.click(R.id.btnSearch)
        settle("the learner list") { home.page() is ViewLearnerStep2Fragment && home.list().childCount > 0 }
        home.row(0).findViewById<View>(R.id.tv_learner_name)!!.performClick()
        // A lambda, so each call looks the view up again on the current page instead of keeping a
        // view from an earlier page.
        val status = { home.findViewById<TextView>(R.id.total_payment)!! }
        // The wait holds until both the payment status and the name are filled in, not just until
        // the page is shown.
        settle("the learner page") { home.page() is ViewLearnerStep3Fragment && status().text.isNotEmpty() && home.findViewById<TextView>(R.id.tv_learner_name)!!.text.isNotEmpty() }
        // The payment status shows today's date, the date of the payment just recorded, in green.
        assertEquals(LocalDate.now().toString(), status().text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.green_dark), status().currentTextColor)
        home.click(R.id.btnPaymentRecord)
        // The record holds only today's payment, with the 300 typed for this learner.
        assertEquals(listOf("${LocalDate.now()}|R300"), home.paymentRecord())
    }

    @Test
    fun pointerOpensThatLearnersPaymentRecord() {
        val home = home()
        home.click(R.id.btnFees)
        home.search()
        // Row 3's pointer opens that learner's payment record. Its two rows are the stub server's
        // starting payments.
        home.row(3).findViewById<View>(R.id.tv_pointer)!!.performClick()
        assertEquals(listOf("2024-09-03|R450", "2024-10-02|R400"), home.paymentRecord())
    }

    @Test
    fun aSearchByNameAloneAlsoListsPaidAndInactiveLearnersButNoSearchListsTemporaryOnes() {
        // Learner 503 is made inactive, 504 temporary and 506 paid for this month, all before the
        // screen fetches anything.
        server.state.learner("503")!!.addProperty("is_active", 0)
        server.state.learner("504")!!.addProperty("is_temporary", 1)
        paid("506", YearMonth.now(), 500)
        val home = home()
        home.click(R.id.btnFees)
        // A this-month search without a keyword lists only the three learners who are active, not
        // temporary and unpaid.
        assertEquals(listOf("Amahle Dlamini", "Lwazi Mokoena", "Sibusiso Ndlovu"), home.search().also { home.onBackPressed() }.second.map { it.substringBefore("|") })
        // By name, the inactive learner is still listed, unticked and with their fee.
        assertEquals(listOf("Kagiso Molefe|-|400"), home.search("kagiso").also { home.onBackPressed() }.second)
        // By name, the learner paid this month is listed with the tick already set.
        assertEquals(listOf("Ayanda Zulu|ticked|500"), home.search("ayanda").also { home.onBackPressed() }.second)
        // The temporary learner is not found even by name, so the search ends in the no-match
        // toast.
        home.search("naledi")
        settle("the no-match message") { ShadowToast.getTextOfLatestToast() == "No learner found for the selected criteria" }
    }

    private fun paid(learner: String, month: YearMonth, amount: Int) {
        // Appends a payment to the stub server's list, with the fee equal to the amount, no
        // discount, and received on day 2 of that month.
        server.state.payments += jsonOf("learner_id" to learner, "fee_month" to month.toString(), "amount_paid" to amount,
            "amount_discounted" to 0, "fee" to amount, "received_on_date" to month.atDay(2).toString())
    }

    /** Waits as waitFor does, letting the clock run so that layout passes happen. */
    private fun HomeScreen.list() = findViewById<RecyclerView>(R.id.rv_learners_list)!!

    /**
     * Child i is the i-th laid-out row, not the i-th learner once the list has scrolled.
     */
    private fun HomeScreen.row(i: Int): View = list().getChildAt(i)

    /**
     * Searches on RecordFeesStep1Fragment; a hit stays on the second page and gives its crumbs and
     * its learner rows (name, tick, fee).
     */
    private fun HomeScreen.search(keyword: String = "", ageGroup: Int = 0, lastMonth: Boolean = false): Pair<String, List<String>> {
        // A search always starts from the first search page, so a caller must go back after a
        // previous hit.
        waitForPage(RecordFeesStep1Fragment::class.java)
        type(R.id.txtKeyword, keyword)
        // ageGroup is a position in the spinner, not an id.
        findViewById<Spinner>(R.id.spinner_lookup_age_group)!!.setSelection(ageGroup)
        // One of the two month radio buttons is clicked on every call, so a last-month choice does
        // not carry over into the next search.
        findViewById<RadioButton>(if (lastMonth) R.id.rd_last_month else R.id.rd_this_month)!!.performClick()
        // Clearing toasts first means that any toast seen below came from this search.
        ShadowToast.reset()
        click(R.id.btnSearch)
        // Either outcome ends the wait: a toast, or the results page with at least one row laid
        // out.
        settle("the search") { ShadowToast.getTextOfLatestToast() != null || (page() is RecordFeesStep2Fragment && list().childCount > 0) }
        // Any outcome that leaves the first page showing yields an empty crumb and no rows.
        if (page() !is RecordFeesStep2Fragment) return "" to emptyList()
        // Only children with a tick box are learner rows. The trailing submit row has none and is
        // filtered out.
        val rows = (0 until list().childCount).map { list().getChildAt(it) }.filter { it.findViewById<View>(R.id.chk_learner) != null }.map {
            val tick = it.findViewById<CheckBox>(R.id.chk_learner)!!
            "${tick.text}|${if (tick.isChecked) "ticked" else "-"}|${it.findViewById<EditText>(R.id.tv_learner_fee)!!.text}"
        }
        // tvSearchCats holds the crumb text shown above the results.
        return findViewById<TextView>(R.id.tvSearchCats)!!.text.toString() to rows
    }

    /**
     * Reads each record row as received date and amount joined by "|", once the record page shows
     * at least one row.
     */
    private fun HomeScreen.paymentRecord(): List<String> {
        settle("the payment record") { page() is ViewPaymentRecordFragment && findViewById<LinearLayout>(R.id.ll_payment_records)!!.childCount > 0 }
        val rows = findViewById<LinearLayout>(R.id.ll_payment_records)!!
        return (0 until rows.childCount).map { i -> listOf(R.id.tv_received_on_date, R.id.tv_amount_paid).joinToString("|") { rows.getChildAt(i).findViewById<TextView>(it)!!.text } }
    }

    @Test
    @Config(qualifiers = "h300dp")
    fun aFeeTypedInAReusedRowChangesOnlyThatLearnersFee() {
        val home = home()
        home.click(R.id.btnFees)
        home.search()
        // scrolled in small steps to the end, the rows scrolled off are bound again to the learners further down
        repeat(100) { home.list().scrollBy(0, 20) }
        // Idling the looper lets the scroll's rebinding finish before any row is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The first visible child is now bound to the last learner, and the edit below must be
        // recorded for that learner.
        assertEquals("Sibusiso Ndlovu", home.row(0).findViewById<CheckBox>(R.id.chk_learner)!!.text)
        home.row(0).findViewById<EditText>(R.id.tv_learner_fee)!!.apply { requestFocus(); setText("300") }
        // Only the sixth learner's enrolled_fees in DataManager.learnerSearchResults becomes 300.
        // The other five keep their fees, so the edit did not land on a learner the row was bound
        // to before.
        assertEquals(listOf(450, 500, 400, 450, 500, 300), DataManager.learnerSearchResults.map { it.enrolled_fees })
    }
}
