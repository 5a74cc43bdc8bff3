package za.org.zalvatro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.stubserver.StubServer

/**
 * Each test runs the app in Robolectric against a fresh replacement server, pointed at it by the
 * api.url setting as the README's start command does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer()
        server.start()
        System.setProperty("api.url", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds: the app's work runs on worker threads and posts back. */
    fun waitFor(what: String = "the app", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** As waitFor, moving the clock on too, for work the app posts with a delay. */
    fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done() }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** Starts the activity that [from] asked for, as the system would. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity to start") { next = shadowOf(from).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next!!.component!!.className) as Class<Activity>, next)
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The visible texts below [view], for checks of what a page shows. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun setConnected(connected: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            else null
        )
    }

    /** Signs in from LoginActivity's form and follows the app to the activity sign-in opens. */
    fun signIn(email: String, password: String): Activity {
        val login = launch(LoginActivity::class.java)
        login.type(R.id.txtUserName, email)
        login.type(R.id.txtPwd, password)
        login.click(R.id.btnSignIn)
        return follow(login)
    }

    /** The accepted teacher of school 12, signed in and on the home page. */
    fun home(): HomeScreen {
        val schools = signIn(TEACHER, TEACHER_PASSWORD)
        return follow(schools) as HomeScreen
    }

    /** The page HomeScreen shows now, once the pending work has run. */
    fun HomeScreen.page(): Fragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    /** Waits until HomeScreen shows a page of [type]. */
    fun <T : Fragment> HomeScreen.waitForPage(type: Class<T>): T {
        waitFor(type.simpleName) { type.isInstance(page()) && page()!!.view != null }
        return type.cast(page())!!
    }

    companion object {
        const val TEACHER = "thandi@school.example"
        const val TEACHER_PASSWORD = "Password1"
        const val NEW_TEACHER = "sipho@school.example"
        const val NEW_TEACHER_PASSWORD = "Password2"
        const val TEACHER_OF_TWO_SCHOOLS = "ayanda@school.example"
        const val TEACHER_OF_TWO_SCHOOLS_PASSWORD = "Password4"
    }
}
