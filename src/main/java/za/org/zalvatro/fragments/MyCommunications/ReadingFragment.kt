/*
 * Shows two buttons, each opening a fixed external reading site in a browser. onViewCreated
 * registers this fragment as the listener for both buttons. onClick maps each button id to its URL
 * and passes it to launchBrowser, which starts an ACTION_VIEW intent.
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

class ReadingFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reading, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnGo = getView()!!.findViewById( R.id.go_to_Resource_Center ) as Button
        btnGo.setOnClickListener(this)
        val btnGo2 = getView()!!.findViewById( R.id.go_to_nalibali ) as Button
        btnGo2.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // A null view or any other id matches neither branch, so nothing is launched.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.go_to_Resource_Center ->
                launchBrowser("https://bookdash.org/books/");
            za.org.zalvatro.meerkat.R.id.go_to_nalibali ->
                launchBrowser("https://nalibali.org/");

        }
    }
    /**
     * The location is parsed as a URI and given to ACTION_VIEW; if no app can open it,
     * startActivity throws ActivityNotFoundException.
     */
    private fun launchBrowser(location: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
        startActivity(intent)

    }
}
