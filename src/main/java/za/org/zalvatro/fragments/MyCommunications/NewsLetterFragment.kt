/*
 * Shows the current school's name and four term buttons plus a home button, all handled by this
 * fragment's onClick. onViewCreated fills the name from DataManager.schoolInstance and registers
 * the listener on each button. On a tap, onClick builds a new fragment for that term, or a new
 * HomeFragment, and asks the HomeScreen returned by getHomeScreen to load it. A fresh fragment is
 * created on every tap, so no state is kept between visits to a term page.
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
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

/**
 * A simple [Fragment] subclass.
 */
class NewsLetterFragment :Fragment(), View.OnClickListener {


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_newsletter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val schoolname = getView()!!.findViewById( R.id.tv_schoolname1 ) as TextView
        // The school is read once when the view is built, so the label is not refreshed if
        // DataManager later holds another school.
        val school = DataManager.schoolInstance
        schoolname.text=school.name
        val btnHome = getView()!!.findViewById( R.id.home ) as ImageButton
        btnHome.setOnClickListener(this)

        // Each term button uses the same listener; onClick tells them apart by id.
        val term1 = getView()!!.findViewById(R.id.btnTerm1) as Button
        term1.setOnClickListener(this)

        val term2 = getView()!!.findViewById(R.id.btnTerm2) as Button
        term2.setOnClickListener(this)

        val term3 = getView()!!.findViewById(R.id.btnTerm3) as Button
        term3.setOnClickListener(this)

        val term4 = getView()!!.findViewById(R.id.btnTerm4) as Button
        term4.setOnClickListener(this)
    }


    /**
     * The four term ids open their term pages; the home button returns to HomeFragment.
     */
    override fun onClick(v: View?) {
        // The when has no else branch, so a view with any other id is ignored.
        when (v?.id) {

            za.org.zalvatro.meerkat.R.id.btnTerm1 -> {
                val fragment: Fragment = Term1NewsFragment()
                // getHomeScreen may return null, and the safe call then skips loadPage, so the tap
                // has no effect.
                val parentFrag = HomeScreen.getHomeScreen()
                parentFrag?.loadPage(fragment)
            }
            za.org.zalvatro.meerkat.R.id.btnTerm2 -> {
                val fragment: Fragment = Term2NewsFragment()
                val parentFrag = HomeScreen.getHomeScreen()
                parentFrag?.loadPage(fragment)
            }
            za.org.zalvatro.meerkat.R.id.btnTerm3 -> {
                val fragment: Fragment = Term3NewsFragment()
                val parentFrag = HomeScreen.getHomeScreen()
                parentFrag?.loadPage(fragment)
            }
            za.org.zalvatro.meerkat.R.id.btnTerm4 -> {
                val fragment: Fragment = Term4NewsFragment()
                val parentFrag = HomeScreen.getHomeScreen()
                parentFrag?.loadPage(fragment)
            }
            // Home builds a new HomeFragment and loads it the same way as the term pages.
            za.org.zalvatro.meerkat.R.id.home -> HomeScreen.getHomeScreen()?.loadPage(HomeFragment())


        }
    }
}
