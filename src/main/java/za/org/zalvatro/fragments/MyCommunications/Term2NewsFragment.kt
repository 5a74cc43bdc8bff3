/*
 * Lists five documents for the second term as buttons and sends each press to a viewer outside the
 * app. The layout is inflated first. The five buttons then get this fragment as their shared
 * listener, and onClick maps the pressed button's id to one private method. That method builds an
 * implicit ACTION_VIEW intent for a fixed address and starts it, so nothing is downloaded or
 * cached here and no state is kept.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import za.org.zalvatro.R

class Term2NewsFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_newslettert2_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! fails only if getView() is null, which cannot happen once onCreateView has
        // returned a view. A missing button id still throws, though, because findViewById then
        // returns null.
        getView()!!.findViewById<Button>(R.id.btnTerm21).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm22).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm23).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm24).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm25).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // There is no else branch, so a null view or an id outside these five does nothing.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnTerm21 -> {
                fetchTerm21()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm22 -> {
                fetchTerm22()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm23 -> {
                fetchTerm23()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm24 -> {
                fetchTerm24()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm25 -> {
                fetchTerm25()
            }
        }
    }


            private fun fetchTerm21() {

                // The intent carries only the action and the URI. Android resolves which activity
                // opens it, and startActivity throws ActivityNotFoundException when none can, with
                // no handling here.
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://bulletins.example/499/Bulletin_Term-2_Week-1-My-Home.pdf")
                ))

    }

    private fun fetchTerm22() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/738/Bulletin_Term-2_Week-3-4-Hygiene.pdf")
        ))




    }

    private fun fetchTerm23() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/739/Bulletin_Term-2_Week5-6-Habits.pdf")
        ))




    }

    private fun fetchTerm24() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/733/Bulletin_Term-2-Week-7-8-Emotions.pdf")
        ))


    }

    private fun fetchTerm25() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/734/Bulletin_Term-2-Week-9-10-Seasons.docx.pdf")
        ))



    }

}
