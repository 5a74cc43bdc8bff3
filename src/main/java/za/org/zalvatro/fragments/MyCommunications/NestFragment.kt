/*
 * Shows one button that, when tapped, sends an auto-load request for the current user's email and
 * then opens the portal login page in a browser with that email in the query string. onViewCreated
 * attaches the fragment itself as the click listener, and onClick sends only the matching id on to
 * launchBrowser. launchBrowser calls autoLoad first, which shows a loader, queues the request and
 * returns. The browser intent is started without waiting for the reply, and the reply callback
 * only closes the loader.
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
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader
import za.org.zalvatro.R
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.models.UserInfo
import za.org.zalvatro.service.UserService

/**
 * A simple [Fragment] subclass.
 */
class NestFragment : Fragment(), View.OnClickListener {

    var myvar: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_nest, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() returns the view just built by onCreateView here, so the !! holds during this
        // callback.
        val btnGo = getView()!!.findViewById( R.id.Go_to_Resource_Center ) as Button
        btnGo.setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no button, so the tap is ignored.
        val i = v?.id

        if (i == za.org.zalvatro.meerkat.R.id.Go_to_Resource_Center) {
            launchBrowser()
        }
    }
    private fun launchBrowser() {
        // Fuel's response call with a handler runs in the background, so autoLoad returns at once
        // and the browser opens while the request may still be running.
        autoLoad(emailAddress = CurrentUser.emailAddress)
        val email = CurrentUser.emailAddress
        val url = "https://portal.example/login?email=${Uri.encode(email)}"
        // ACTION_VIEW on an https URI lets the system pick a browser; startActivity throws
        // ActivityNotFoundException if no app can handle it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun autoLoad(emailAddress: String) {
        // The loader is created only while the fragment is attached to an activity; otherwise
        // dialog is null and the later dismiss does nothing.
        val dialog = activity?.let { showloader(it) }

        val service = UserService()
        val request = service.autoLoad(emailAddress)

        val gson = Gson()

        // The deserializer reads the response body into a UserInfo with Gson, using a TypeToken
        // for the target type.
        request.response(object : ResponseDeserializable<UserInfo> {
            override fun deserialize(reader: Reader): UserInfo? {
                val type = object : TypeToken<UserInfo>() {}.type
                return gson.fromJson(reader, type)
            }
        }) { request, response, result ->
            when (result) {
                is Result.Success -> {

                }

                is Result.Failure -> {
                }
            }
            // This sits after the when, so the loader closes on both success and failure.
            dialog?.dismiss()
        }

    }
}
