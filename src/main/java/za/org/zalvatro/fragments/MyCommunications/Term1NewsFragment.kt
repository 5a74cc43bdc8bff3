/*
 * Shows five buttons and opens a fixed web document for whichever one is pressed. onCreateView
 * inflates the layout. onViewCreated then registers this fragment as the one click listener shared
 * by all five buttons, and onClick routes by view id to a private method for that button. Each of
 * those methods only passes a hard-coded address to an installed app that handles ACTION_VIEW, so
 * the fragment keeps no state between clicks.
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

class Term1NewsFragment : Fragment(),View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_newslettert1_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs after onCreateView has returned, so getView() is the root that was just
        // inflated. If any of these five ids is missing from that layout, findViewById yields null
        // and the call on it throws, so the layout must contain every one of them.
        getView()!!.findViewById<Button>(R.id.btnTerm11).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm12).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm13).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm14).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm15).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null v makes v?.id null. That, like any id not listed below, matches no branch, so the
        // click is ignored.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnTerm11 -> {
                fetchTerm11()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm12 -> {
                fetchTerm12()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm13 -> {
                fetchTerm13()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm14 -> {
                fetchTerm14()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm15 -> {
                fetchTerm15()
            }
        }
    }

    private fun fetchTerm11() {

        // The system picks the app that shows this address. If no installed app can handle the
        // intent, startActivity throws ActivityNotFoundException, and nothing here catches it.
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/494/Bulletin_Term1_week1-my-new-class-and-friends.pdf")
        ))

    }

    private fun fetchTerm12() {

       startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/502/Bulletin_Term1_Week-3-4-My-Body.pdf")
        ))


    }

    private fun fetchTerm13() {

       startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/496/Bulletin_Term1_Week5-My-senses.pdf")
        ))
    }

    private fun fetchTerm14() {

       startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/497/Bulletin_Term-1_Week-7-My-Family.pdf")
        ))

    }

    private fun fetchTerm15() {

       startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/498/Bulletin_Tern-1_Week-9-10-My-Clothes.pdf")
        ))


    }



}
