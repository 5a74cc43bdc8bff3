/*
 * Shows an about screen. It inflates the layout, fills the school name from DataManager and sets
 * the build, release and environment labels to fixed text. It also wires the home button so that a
 * tap asks the HomeScreen to load a new HomeFragment. No state is kept between calls.
 */
package za.org.zalvatro.fragments.MyProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

class AboutFragment: Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    /**
     * The labels are filled here rather than in onCreateView because requireView() only returns a
     * view after onCreateView has handed one back.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvSchoolname = requireView().findViewById<TextView>(R.id.tv_schoolname)
        tvSchoolname.text = DataManager.getSchoolInstance().name

        val tvApkbuildversion = requireView().findViewById<TextView>(R.id.tv_Apk_build_version)
        tvApkbuildversion.text = "2.51"

        val tvReleasedate = requireView().findViewById<TextView>(R.id.tv_release_date)
        tvReleasedate.text = "16-Nov-2022"

        val tvApkEnvironment = requireView().findViewById<TextView>(R.id.tv_apk_environment)
        tvApkEnvironment.text = "https://service.example/api"

        val imgHome = requireView().findViewById<ImageButton>(R.id.imgHome)
        imgHome.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only a click whose id matches the home button does anything, and a null view falls
        // through with no effect.
        when(v?.id) {
            za.org.zalvatro.meerkat.R.id.imgHome -> {
                val fragment = HomeFragment()
                // The safe call on homeScreen skips navigation when getHomeScreen yields null.
                val homeScreen = HomeScreen.getHomeScreen()
                homeScreen?.loadPage(fragment)
            }
        }
    }
}
