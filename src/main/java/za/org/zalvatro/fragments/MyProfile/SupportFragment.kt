/*
 * Shows a support screen with the school's name, a help-desk link and a WhatsApp contact button,
 * both handled by this fragment's onClick. The link opens a help-desk page chosen by build flavor
 * in a browser. The button builds a flavor-specific greeting, makes sure contacts read permission
 * is held, then checks whether the support number is already a contact. If it is, WhatsApp is
 * opened through a web link with the greeting prefilled; if not, the system contact insert screen
 * is shown instead.
 */
package za.org.zalvatro.fragments.MyProfile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.data.DataManager

class SupportFragment : Fragment(), View.OnClickListener {

    var attachmentUrl: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvSchoolName).text =
            DataManager.getSchoolInstance().name


        requireView().findViewById<TextView>(R.id.txtHelpDeskLink).setTextColor(Color.parseColor("#01afec"))
        // Both views share this fragment as listener; onClick tells them apart by view id.
        requireView().findViewById<TextView>(R.id.txtHelpDeskLink).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.whatsapp_contact).setOnClickListener(this)
    }
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.txtHelpDeskLink->{
                // If the flavor matches none of the three, no page is opened.
                if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
                    launchBrowser("https://helpdesk.example/gas-portal/giraffe/helpdesk")
                } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
                    launchBrowser("https://helpdesk.example/gas-portal/meerkat/helpdesk")
                } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
                    launchBrowser("https://helpdesk.example/gas-portal/lion/helpdesk")
                }
            }
            R.id.whatsapp_contact->{
                // The name is only used when the number has to be added as a new contact.
                addToWhatsapp("+27 82 555 0100","Acme Support")
            }
        }


    }
    private fun launchBrowser(uri: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
    private fun addToContacts(number: String?, name: String) {
        val addContact = Intent(Intent.ACTION_INSERT)
        addContact.setType(ContactsContract.RawContacts.CONTENT_TYPE)
        addContact.putExtra(ContactsContract.Intents.Insert.NAME, name).putExtra(ContactsContract.Intents.Insert.PHONE, number)
        // Opens the system insert screen prefilled with name and number, using request code 1.
        startActivityForResult(addContact, 1)
    }

    private fun addToWhatsapp(number: String?, name: String) {
        // Used as is when the flavor matches none of the branches. Each branch adds its flavor
        // name, and the LION text leaves out the school name. Every variant ends with "This is my
        // query: " so the user's text follows it.
        var DEFAULT_MESSAGE = "I am " + CurrentUser.name + ". My email is " + CurrentUser.emailAddress +". My school is "+ DataManager.getSchoolInstance().name+ ". This is my query: "
        if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
            DEFAULT_MESSAGE = "I am " + CurrentUser.name +" on GIRAFFE. My email is "+ CurrentUser.emailAddress+". My school is "+ DataManager.getSchoolInstance().name + ". This is my query: "
        }else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
            DEFAULT_MESSAGE = "I am " + CurrentUser.name +" on MEERKAT. My email is "+ CurrentUser.emailAddress+". My school is "+ DataManager.getSchoolInstance().name + ". This is my query: "
        }else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
            DEFAULT_MESSAGE = "I am " + CurrentUser.name +" on LION. My email is "+ CurrentUser.emailAddress+". This is my query: "
        }
        // Runtime permissions only exist from API 23; older versions grant them at install.
        val permissionCheckSelfPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (permissionCheckSelfPermission) {
            if (activity!!.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Returning here means the lookup only runs once permission is already held; this
                // call does not resume the flow itself.
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 25)
                return
            }
        }
        // A null number skips both the lookup and the insert.
        number?.let {
            if (contactExists(context!!, it)) {
                openWhatsappConversation(it, DEFAULT_MESSAGE)
            } else {
                addToContacts(it, name)
            }
        }
    }

    fun contactExists(context: Context, number: String?): Boolean {
        var cursor: Cursor? = null
        try {
            // PhoneLookup matches contacts by phone number; the number is encoded so it forms a
            // single path segment.
            val lookupUri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number))
            val mPhoneNumberProjection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
            )
            cursor = context.contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
            // moveToFirst is true only when at least one contact row matched; finally still closes
            // the cursor if this throws.
            return cursor!!.moveToFirst()
        } finally {
            cursor?.close()
        }
    }

    fun openWhatsappConversation(mobile: String?, message: String) {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        try {
            // A number starting with + carries its own country code, so the region argument only
            // matters for numbers without one.
            val prototype: Phonenumber.PhoneNumber = phoneUtil.parse(mobile, "+27")
            // E164 strips spaces, for example "+27 82 555 0100" becomes "+27825550100".
            val phoneNumberFormatted: String = phoneUtil.format(prototype, PhoneNumberUtil.PhoneNumberFormat.E164)
            // The message is encoded so its spaces, dots and colons stay inside the text
            // parameter.
            val uri = Uri.parse("https://api.whatsapp.com/send?phone=$phoneNumberFormatted&text=${Uri.encode(message)}")
            val sendIntent = Intent(Intent.ACTION_VIEW, uri)
            context!!.startActivity(sendIntent)
        } catch (e: NumberParseException) {
            // A parse failure is only logged, and no conversation is opened.
            System.err.println("NumberParseException was thrown: $e")
        }
    }

}
