package za.org.zalvatro.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.stubserver.StubServer

/**
 * The start command (README): the replacement server on a local port, and LoginActivity in
 * Robolectric pointed at it by the api.url setting; prints the texts of the screen it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer()
        server.start()
        System.setProperty("api.url", server.baseUrl)
        println("Replacement server: ${server.baseUrl}")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen of ${activity.javaClass.simpleName}:")
        printTexts(activity.window.decorView)
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
