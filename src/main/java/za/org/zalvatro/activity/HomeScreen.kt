package za.org.zalvatro.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.fragments.HomeFragment

/**
 * Hosts the fragment pages. HomeFragment is the first page; loadPage opens the others.
 */
class HomeScreen : AppCompatActivity() {
    val TAG = "HomeScreen"

    companion object {
        /** The running HomeScreen, or null. */
        @JvmField
        var homeScreen: HomeScreen? = null

        fun getHomeScreen(): HomeScreen? = homeScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)
        homeScreen = this
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, HomeFragment())
                .commit()
        }
        NotificationActivityOnCreateListener(this)()
    }

    override fun onDestroy() {
        if (homeScreen === this) {
            homeScreen = null
        }
        super.onDestroy()
    }

    /**
     * Shows fragment in place of the current page and puts the change on the back stack under
     * name. May be called from a worker thread: the change is posted to the UI thread.
     */
    fun loadPage(fragment: Fragment, name: String? = null) {
        runOnUiThread {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(name)
                .commit()
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }
}
