/*
 * Builds the My Tools menu screen: it shows the current school's name and gives each tool button a
 * click listener. The Curriculum, Training and Reporting buttons can instead be greyed out and
 * left without a listener, so their clicks do nothing. For Curriculum this depends on the school's
 * ecd_code; for Training and Reporting it depends on the build flavor. onClick makes a new
 * fragment for the tapped button and passes it to HomeScreen.homeScreen's loadPage, and nothing
 * happens when homeScreen is null.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

class  MyToolsFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.my_tools_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The name is read once, when the view is created, so a later change to
        // DataManager.schoolInstance is not shown until the screen is built again.
        requireView().findViewById<TextView>(R.id.tv_schoolname1).text =
            DataManager.schoolInstance.name

        requireView().findViewById<Button>(R.id.btnResources).setOnClickListener(this)

        requireView().findViewById<ImageButton>(R.id.home).setOnClickListener(this)

        // determine whether the curriculum button is enabled
        if (DataManager.schoolInstance.ecd_code == null) {
            // first step, find a button
            val curriculumBtn = requireView().findViewById<Button>(R.id.btnCurriculum)
            // second step, grey out its text
            curriculumBtn.setTextColor(resources.getColor(R.color.gray_color))
        } else {
            // Curriculum is off when ecd_code is null or starts with '1'. For example, a code of
            // "1..." greys the button, while "2..." attaches the listener. A greyed button only
            // has its text color changed; it stays tappable, but it has no listener.
            if (DataManager.schoolInstance.ecd_code?.get(0) == '1') {
                // first step, find a button
                val curriculumBtn = requireView().findViewById<Button>(R.id.btnCurriculum)
                // second step, grey out its text
                curriculumBtn.setTextColor(resources.getColor(R.color.gray_color))
            } else {
                requireView().findViewById<Button>(R.id.btnCurriculum).setOnClickListener(this)
            }

        }
        // Training works only in the meerkat and giraffe flavors. In every other flavor it is
        // greyed and gets no listener.
        if (BuildConfig.FLAVOR == "meerkat" || BuildConfig.FLAVOR == "giraffe") {
            requireView().findViewById<Button>(R.id.btnTraining).setOnClickListener(this)
        } else {
            // first step, find a button
            val trainingBtn = requireView().findViewById<Button>(R.id.btnTraining)
            // second step, grey out its text
            trainingBtn.setTextColor(resources.getColor(R.color.gray_color))
        }
        // Reporting follows the same flavor rule as Training.
        if (BuildConfig.FLAVOR == "meerkat" || BuildConfig.FLAVOR == "giraffe") {
            requireView().findViewById<Button>(R.id.btnReporting).setOnClickListener(this)
        } else {
            // first step, find a button
            val reportingBtn = requireView().findViewById<Button>(R.id.btnReporting)
            // second step, grey out its text
            reportingBtn.setTextColor(resources.getColor(R.color.gray_color))
        }

        requireView().findViewById<Button>(R.id.btnReading).setOnClickListener(this)

        requireView().findViewById<Button>(R.id.btnNewsLetter).setOnClickListener(this)
    }

    /**
     * Only buttons given this listener in onViewCreated can reach this method. Each tap builds a
     * new fragment instance instead of reusing an earlier one.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCurriculum -> {
                // launch the My Curriculum part 1 screen
                val fragment = MyCurriculumStep1()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }
            R.id.btnResources -> {
                val fragment = NestFragment()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }
            R.id.btnReading -> {

                // launch the reading screen
                val fragment = ReadingFragment()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }

            R.id.btnNewsLetter -> {

                // launch the newsletter screen
                val fragment = NewsLetterFragment()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }

            R.id.btnTraining -> {
                val fragment = TrainingFragment()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }
            R.id.btnReporting -> {
                val fragment = ReportingFragment ()
                (HomeScreen.homeScreen)?.loadPage(fragment)
            }
            // The home icon goes back to a new HomeFragment through the same loadPage call.
            R.id.home -> {
                val homeFragment = HomeFragment()
                (HomeScreen.homeScreen)?.loadPage(homeFragment)
            }

        }
    }
}
