/*
 * Covers signing in and everything around it: the login form, a stored session, terms acceptance,
 * the school list, password reset, registration and page loading on the home screen. Tests sign in
 * through helpers of AppTestSupport or launch LoginActivity themselves, then follow the started
 * activities and check shared state in DataManager, UserPreference and the stub server's state.
 * started, expiredLoginPage, answerExitQuestion, select and successMessage are helpers. started
 * and successMessage poll until the asynchronous server answer has arrived, and expiredLoginPage
 * seeds preferences before LoginActivity is launched.
 */
package za.org.zalvatro

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import java.time.LocalDate
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.ApprovalActivity
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.activity.SchoolListingActivity
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.sqlite.LocalDB
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyProfile.AboutFragment
import za.org.zalvatro.fragments.MyProfile.ChangePasswordFragment
import za.org.zalvatro.stubserver.jsonOf
import za.org.zalvatro.stubserver.s

/**
 * Tests of signing in, the school list, terms acceptance, password reset, registration and
 * home-screen navigation, run against the stub server.
 */
class SignInTest : AppTestSupport() {
    @Test
    fun acceptedTeacherReachesTheHomePageOfTheirOwnSchool() {
        // Subscriptions are cleared first, so the final assertion only sees topics added by this
        // sign-in.
        FirebaseMessaging.getInstance().topics.clear()
        val home = home()
        val page = home.waitForPage(HomeFragment::class.java)
        // A teacher of a single school skips the school list and gets school 12 loaded into
        // DataManager.
        assertEquals(12, DataManager.schoolInstance.id)
        assertTrue(DataManager.ageGroupInfoList.isNotEmpty())
        assertTrue(texts(page.requireView()).contains("SUNFLOWER EDUCARE"))
        // The static accessor returns the running home screen instance.
        assertTrue(HomeScreen.getHomeScreen() === home)
        // the school topics of each of the teacher's schools, the user's topic by staff id (sign-in) and by user id (list)
        assertTrue(FirebaseMessaging.getInstance().topics.containsAll(listOf(
            "prod_SCHOOL_GENERAL_12", "prod_LEARNER_ENROLL_12", "prod_LEARNER_ENROLL_14", "prod_TOPIC_31", "prod_TOPIC_1")))
    }

    @Test
    fun teacherOfTwoSchoolsPicksFromTheListWhichAsksBeforeLeaving() {
        // A teacher with two schools lands on SchoolListingActivity in place of the home screen.
        val list = signIn(TEACHER_OF_TWO_SCHOOLS, TEACHER_OF_TWO_SCHOOLS_PASSWORD) as SchoolListingActivity
        val rows = list.findViewById<RecyclerView>(R.id.rv_schools_list)!!
        waitFor("the school list") { rows.childCount == 2 }
        assertEquals(listOf("Welcome Ayanda Khumalo", "Select a school", "Sunflower Educare", "Little Stars Playschool", "Logout"),
            texts(list.findViewById(android.R.id.content)!!))
        // Row 1 is the second school, which becomes school 14 in DataManager.
        rows.getChildAt(1).performClick()
        val home = follow(list) as HomeScreen
        assertTrue(texts(home.waitForPage(HomeFragment::class.java).requireView()).contains("LITTLE STARS PLAYSCHOOL"))
        assertEquals(14, DataManager.schoolInstance.id)

        // The list activity is still under the home screen, so back on it asks before exiting.
        // Answering no keeps it open.
        answerExitQuestion(list, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(list.isFinishing)
        list.click(R.id.btnLogout)
        val login = follow(list)
        assertTrue(login is LoginActivity && login.findViewById<TextView>(R.id.btnSignIn) != null)
        // Logging out leaves no stored preferences.
        assertTrue(UserPreference.instance(app).all.isEmpty())

        val again = signIn(TEACHER_OF_TWO_SCHOOLS, TEACHER_OF_TWO_SCHOOLS_PASSWORD)
        // Answering yes finishes the list activity.
        answerExitQuestion(again, DialogInterface.BUTTON_POSITIVE)
        assertTrue(again.isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysOnTheLoginPage() {
        val login = launch(LoginActivity::class.java)
        login.type(R.id.txtUserName, TEACHER)
        login.type(R.id.txtPwd, "Password9")
        login.click(R.id.btnSignIn)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Invalid username or password" }
        // A failed sign-in starts no activity.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun newTeacherAcceptsTheTermsOnceAndLogOutClearsTheSession() {
        // A new teacher is sent to ApprovalActivity before any school.
        val terms = signIn(NEW_TEACHER, NEW_TEACHER_PASSWORD) as ApprovalActivity
        assertEquals("I am Sipho Mahlangu, an ECD Teacher, using email sipho@school.example to login.",
            terms.findViewById<TextView>(R.id.txtAgree)!!.text.toString())
        // Opening and closing the database makes the file exist, so the check after logout shows
        // that logout deletes it.
        LocalDB(terms).writableDatabase.close()
        terms.click(R.id.btnLogOut)
        assertTrue(follow(terms) is LoginActivity)
        assertTrue(UserPreference.instance(app).all.isEmpty())
        assertFalse(app.getDatabasePath("meerkat.db").exists())

        val again = signIn(NEW_TEACHER, NEW_TEACHER_PASSWORD)
        again.click(R.id.btnAcceptAll)
        assertEquals(SchoolListingActivity::class.java.name, started(again))
        // Accepting stores today's date as the user's approved_date on the server.
        assertEquals(LocalDate.now().toString(), server.state.user(2)!!.s("approved_date"))
        // the stored session signs in again, and the server's answer now carries the acceptance
        assertEquals(SchoolListingActivity::class.java.name, started(launch(LoginActivity::class.java)))
    }

    @Test
    fun storedSessionSignsInAgainOrGoesOnOfflineUntilTheTokenExpires() {
        home()
        val prefs = UserPreference.instance(app)
        val token = UserPreference.getToken(prefs)
        assertEquals(SchoolListingActivity::class.java.name, started(launch(LoginActivity::class.java)))
        // Signing in again with the stored session replaces the stored token.
        assertTrue(UserPreference.getToken(prefs) != token)

        server.stop()
        setConnected(false)
        // With the server stopped and no connection, a stored session whose token has not expired
        // still goes on to the list.
        assertEquals(SchoolListingActivity::class.java.name, started(launch(LoginActivity::class.java)))

        val login = expiredLoginPage()
        assertNotNull(login.findViewById<TextView>(R.id.btnSignIn))
        // With an expired token offline, the login form is kept and no activity starts.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgotPasswordChecksTheEmailAndShowsTheServersAnswer() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.btnForgotPwd)
        val forgot = follow(login)
        forgot.click(R.id.btnSubmit)
        // An empty email is refused by a toast, while a malformed one is refused by an error on
        // the field.
        assertEquals("Please enter your logon email address", ShadowToast.getTextOfLatestToast())
        forgot.type(R.id.tv_forgot_pwd_email, "thandi.school.example")
        forgot.click(R.id.btnSubmit)
        assertEquals("Enter a valid email address.", forgot.findViewById<EditText>(R.id.tv_forgot_pwd_email)!!.error)

        forgot.type(R.id.tv_forgot_pwd_email, "nobody@school.example")
        forgot.click(R.id.btnSubmit)
        // An unknown address gets the server's message as a toast.
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "We can't find a user with that email address." }
        forgot.type(R.id.tv_forgot_pwd_email, TEACHER)
        forgot.click(R.id.btnSubmit)
        assertTrue(successMessage().startsWith("Your password has been reset."))
    }

    @Test
    fun registerChecksEachFieldAndSendsAValidForm() {
        // Adding a sixth city shows that the spinner is filled from the server's list, with a
        // prompt at position 0.
        server.state.lists.getAsJsonArray("cities").add(jsonOf("id" to 6, "name" to "Polokwane"))
        val login = expiredLoginPage()
        login.click(R.id.btnRegister)
        val form = follow(login)
        val cities = form.findViewById<Spinner>(R.id.citySpinner)!!
        val provinces = form.findViewById<Spinner>(R.id.provinceSpinner)!!
        assertEquals("Select City", cities.adapter.getItem(0).toString())
        assertEquals("Polokwane", cities.adapter.getItem(6).toString())
        assertEquals(listOf("Durban", "Gauteng"), listOf(cities.adapter.getItem(2).toString(), provinces.adapter.getItem(2).toString()))

        // A birth year 20 years back is under 21 whatever the current date.
        val tooYoung = "05-Mar-${LocalDate.now().year - 20}"
        val steps = listOf<Pair<() -> Unit, String>>(
            {} to "Please enter your School Name",
            { form.type(R.id.txtSchoolName, "Acorn Creche") } to "Please enter your First Name",
            { form.type(R.id.txtFirstName, "Naledi") } to "Please enter your Last Name",
            { form.type(R.id.txtLastName, "Khumalo") } to "You must enter an email address",
            { form.type(R.id.tv_register_email, "naledi.school.example") } to "You must enter 8 character Password",
            { form.type(R.id.tv_password, " Pass12 ") } to "You must enter 8 character Password",
            { form.type(R.id.tv_password, "Password5") } to "You must enter a valid cell Number",
            { form.type(R.id.txtCellNumber, "082555012") } to "You must enter a valid cell Number",
            { form.type(R.id.txtCellNumber, "0825550123") } to "Please enter your Date of Birth",
            { form.findViewById<TextView>(R.id.dob)!!.text = tooYoung } to "You must be older than 21 to register as an ECD Owner",
            { form.findViewById<TextView>(R.id.dob)!!.text = "05-Mar-1990" } to "You must enter a valid ID number",
            { form.type(R.id.txtidno, "9003055800087") } to "You must enter a valid Address",
            { form.type(R.id.txtaddress, "8 Church Street") } to "You must enter a valid City",
            { select(cities, 2) } to "You must enter a valid Province"
        )
        // Each step fills one more field and expects the message for the next missing one, so the
        // order of checks on submit is fixed. Resetting the toasts keeps an older toast from
        // passing the assertion.
        for ((fill, message) in steps) {
            fill()
            ShadowToast.reset()
            form.click(R.id.btnSubmit)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        select(provinces, 2)
        form.click(R.id.btnSubmit)
        // The malformed email passes every toast check and is only caught by the field's error, so
        // nothing is sent.
        assertEquals("Enter a valid email address.", form.findViewById<EditText>(R.id.tv_register_email)!!.error)
        assertTrue(server.state.registrations.isEmpty())

        form.type(R.id.tv_register_email, "naledi@school.example")
        form.click(R.id.btnSubmit)
        assertTrue(successMessage().startsWith("You have successfully registered."))
        val sent = server.state.registrations.single()
        // Position 2 is sent as city 4 and province 1. The gender is left at its default.
        assertEquals(listOf("naledi@school.example", "Male", "4", "1"), listOf("email_address", "gender", "city_id", "region_id").map { sent.s(it) })
    }

    @Test
    fun homeScreenLoadsPagesFromEitherThreadAndGoesBack() {
        val home = home()
        home.waitForPage(HomeFragment::class.java).requireView().findViewById<TextView>(R.id.btnAbout)!!.performClick()
        home.waitForPage(AboutFragment::class.java)
        home.onBackPressed()
        home.waitForPage(HomeFragment::class.java)

        // loadPage is called from a background thread and joined, then the page is waited for on
        // the main thread.
        thread { home.loadPage(ChangePasswordFragment(), "School") }.join()
        home.waitForPage(ChangePasswordFragment::class.java)
        home.loadPage(AboutFragment())
        home.waitForPage(AboutFragment::class.java)
        // The ChangePasswordFragment was added under the "School" tag, so popping that entry
        // inclusively also removes the About page above it and returns to the home page.
        home.supportFragmentManager.popBackStack("School", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        home.waitForPage(HomeFragment::class.java)
    }

    /** The class name of the activity [from] starts next; the activity itself is not launched. */
    private fun started(from: Activity): String {
        var name: String? = null
        // nextStartedActivity consumes the intent it returns, so each poll checks for a newly
        // started one.
        waitFor("an activity to start") { name = shadowOf(from).nextStartedActivity?.component?.className; name != null }
        return name!!
    }

    /** LoginActivity offline with a stored session whose token has expired. */
    private fun expiredLoginPage(): Activity {
        // The payload names user 1 and an expiry of 1000 seconds after the epoch, which has long
        // passed.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":1,\"exp\":1000}".toByteArray())
        val prefs = UserPreference.instance(app)
        UserPreference.setUser_id(prefs, 1)
        UserPreference.setUser_email(prefs, TEACHER)
        UserPreference.setUser_password(prefs, TEACHER_PASSWORD)
        // The header and signature parts only make the token three parts long. Only the payload is
        // read in these tests.
        UserPreference.setToken(prefs, "eyJhbGciOiJIUzI1NiJ9.$payload.c2ln")
        // Going offline keeps LoginActivity from asking the server for a new token.
        setConnected(false)
        return launch(LoginActivity::class.java)
    }

    private fun answerExitQuestion(list: Activity, button: Int) {
        list.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's message is checked before the chosen button is tapped.
        assertEquals("Are you sure, you want to exit?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        // Idling lets the button's action run before the caller checks isFinishing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position)
        // Waits until the spinner reports the new position, so that submit sees it.
        waitFor("the selection") { spinner.selectedItemPosition == position }
    }

    /** The message of the "Well done" dialog once the server has answered. */
    private fun successMessage(): String {
        var message: TextView? = null
        // Polls the latest dialog, since the success dialog only shows once the server has
        // answered.
        waitFor("the success dialog") { message = ShadowDialog.getLatestDialog()?.findViewById(R.id.tv_welldone_message); message != null }
        return message!!.text.toString()
    }

    @Test
    fun storedSessionWhoseSignInFailsLeavesTheLoginFormForAnotherTry() {
        home()
        // The stored session still holds the old password, so the automatic sign-in on launch
        // fails.
        server.state.userByEmail(TEACHER)!!.addProperty("password", "Password7")
        ShadowToast.reset()
        val login = launch(LoginActivity::class.java)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Invalid username or password" }
        login.type(R.id.txtUserName, TEACHER)
        login.type(R.id.txtPwd, "Password7")
        // Signing in with the new password from the form goes on to the school list.
        login.click(R.id.btnSignIn)
        assertEquals(SchoolListingActivity::class.java.name, started(login))
    }
}
