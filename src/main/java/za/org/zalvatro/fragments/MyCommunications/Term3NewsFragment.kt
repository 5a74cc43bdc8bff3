/*
 * Offers five third-term documents as buttons and opens the chosen one outside the app. After the
 * layout is inflated, onViewCreated attaches this fragment as the single listener to all five
 * buttons. Each press then reaches onClick, which picks a private method by the button's id. Every
 * such method starts an implicit view intent for one fixed address and returns at once, so the
 * fragment holds no state and does nothing further after the hand-off.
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

class Term3NewsFragment: Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_newslettert3_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lookups depend on the layout inflated in onCreateView. An id that layout does not
        // define makes findViewById return null, and calling setOnClickListener on it throws.
        getView()!!.findViewById<Button>(R.id.btnTerm31).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm32).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm33).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm34).setOnClickListener(this)
        getView()!!.findViewById<Button>(R.id.btnTerm35).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The when is a statement with no else. When v is null, v?.id is null, so it matches none
        // of these five ids and the click has no effect.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnTerm31 -> {
                fetchTerm31()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm32 -> {
                fetchTerm32()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm33 -> {
               fetchTerm33()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm34 -> {
                fetchTerm34()
            }
            za.org.zalvatro.meerkat.R.id.btnTerm35 -> {
                fetchTerm35()
            }
        }
    }

    private fun fetchTerm31() {

        // Whether this opens in a browser or another viewer is decided by the apps that are
        // installed. When none matches, startActivity throws ActivityNotFoundException, which is
        // left uncaught.
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/735/Bulletin-Term-3-Week-1-2-Pets.pdf")
        ))


    }

    private fun fetchTerm32() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/736/Bulletin-Term-3-Week-3-4-Occupations.pdf")
        ))

    }

    private fun fetchTerm33() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/761/Bulletin-Term-3-Week-5-6-Farm-animals.pdf")
        ))


    }

    private fun fetchTerm34() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/817/Bulletin-Term-3-Week-7-8-Fruit-and-Veg.pdf")
        ))


    }

    private fun fetchTerm35() {

        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://bulletins.example/818/Bulletin-Term-3-Week-9-10-Insects.pdf")
        ))

    }


}
