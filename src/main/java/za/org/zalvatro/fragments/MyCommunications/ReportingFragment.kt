/*
 * Shows one button that opens the portal's reports page in a browser. onViewCreated registers the
 * fragment as the click listener, onClick checks the id, and launchBrowser starts the intent.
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

class ReportingFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reporting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view exists during onViewCreated, so the non-null assertion holds here.
        val btnGo = getView()!!.findViewById( R.id.Go_to_Resource_Center ) as Button
        btnGo.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        val i = v?.id

        // A null view yields a null id, so this check fails and no browser is opened.
        if (i == za.org.zalvatro.meerkat.R.id.Go_to_Resource_Center) {
            launchBrowser()
        }
    }

    private fun launchBrowser() {
        // The URL is fixed, and no user email or other data is added to it.
        val url = "https://portal.example/nest/reports"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

}
