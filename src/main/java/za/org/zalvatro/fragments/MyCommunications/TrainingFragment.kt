/*
 * Shows a single button that opens one fixed address in an external app. The layout is inflated,
 * the button is wired to this fragment, and onClick then calls launchBrowser, which starts a plain
 * ACTION_VIEW intent.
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

class TrainingFragment: Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_training, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the inflated layout lacks this id, findViewById returns null and the call throws.
        getView()!!.findViewById<Button>(R.id.Go_to_Resource_Center).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.Go_to_Resource_Center -> {
                launchBrowser()
            }
        }
    }

    private fun launchBrowser() {
        // The system chooses the app that opens the address. startActivity throws
        // ActivityNotFoundException if there is none, and nothing here catches it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://academy.example")))
    }

}
