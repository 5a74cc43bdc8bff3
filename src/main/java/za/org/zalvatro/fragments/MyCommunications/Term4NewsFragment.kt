/*
 * Turns five fourth-term documents into buttons that each open a fixed address in an external app.
 * onCreateView supplies the layout. onViewCreated wires all five buttons to this fragment's one
 * onClick, and onClick uses the view id to choose the private method that starts the matching
 * ACTION_VIEW intent. Nothing is stored between calls, so the same button may be pressed again and
 * simply launches the same intent once more.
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

class Term4NewsFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_newslettert4_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All five ids must exist in the inflated layout. Otherwise findViewById returns null and
        // this line throws while the view is still being set up.
        getView()!!.findViewById<Button>(R.id.btnTerm41).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm42).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm43).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm44).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm45).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Clicks whose view is null, or whose id is not one of these five, fall through every
        // branch and are ignored.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnTerm41 -> {
                fetchTerm41()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm42 -> {
                fetchTerm42()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm43 -> {
                fetchTerm43()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm44 -> {
                fetchTerm44()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm45 -> {
                fetchTerm45()
            }
        }
    }

    private fun fetchTerm41() {

        // Only the URI and the ACTION_VIEW action are set, and the system chooses the receiving
        // activity. If there is none, startActivity throws ActivityNotFoundException with no
        // handler here.
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/819/Bulletin_Term-4_week-1-2-Transport.pdf")
        ))


    }

    private fun fetchTerm42() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/820/Bulletin_Term-4_-Week-3-4-The-Sea.pdf")
        ))



    }

    private fun fetchTerm43() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/1658/Bulletin_Term-4_-Week-5-6-Wild-Animals.pdf")
        ))


    }

    private fun fetchTerm44() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/1659/Bulletin_term-4-Week-7-8-Birds.pdf")
        ))

    }

    private fun fetchTerm45() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/1660/Bulletin_Term-4-Week-9-10-Reptiles.pdf")
        ))


    }

}
