/*
 * Drives the profile pages reached from the home screen (Me, Edit Me, Change Password, About and
 * Support) against the stub server, and checks both what they show and what the server keeps
 * afterwards. Helpers open a page from the home page and wait for its fetched data. started reads
 * the next intent the activity sent out, so browser, picker, viewer, contact-insert and chat
 * intents are checked without any app handling them. Server records are read back through
 * franchisee and userByEmail with the s accessor. A content provider answers contacts queries
 * according to a flag, so the Support page is run with and without the support number saved.
 */
package za.org.zalvatro

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.UserPreference.permitCamera
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyProfile.AboutFragment
import za.org.zalvatro.fragments.MyProfile.ChangePasswordFragment
import za.org.zalvatro.fragments.MyProfile.EditMeFragment
import za.org.zalvatro.fragments.MyProfile.MeFragment
import za.org.zalvatro.fragments.MyProfile.SupportFragment
import za.org.zalvatro.stubserver.s

/** The profile pages reached from the home page's Me, Change Password, About and Support. */
class ProfileTest : AppTestSupport() {
    /**
     * Each open first waits for the home page, so it can follow a back press.
     */
    private fun HomeScreen.open(button: Int) {
        waitForPage(HomeFragment::class.java)
        click(button)
    }

    /** The next activity the app started (a browser, picker or chat), as the system would get it. */
    private fun started(from: Activity): Intent {
        var next: Intent? = null
        // The intent is taken inside the wait because nextStartedActivity removes it from
        // Robolectric's queue, and a second read would return the next intent or null.
        waitFor("an activity to start") { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Opens the Me page and waits for the server's profile on it. */
    private fun HomeScreen.openMe() {
        open(R.id.btnMe)
        waitForPage(MeFragment::class.java)
        // The owner name appears only once the profile has been fetched.
        waitFor("the profile") { findViewById<TextView>(R.id.tv_owner_name)!!.text.toString() == "Nomsa Mthembu" }
    }

    /**
     * Reads the record again on each call, so it reflects what the server holds at that moment.
     */
    private fun franchisee() = server.state.franchisees.first { it.s("id") == "7" }

    @Test
    fun meShowsTheServersProfileAndUploadsAndOpensDocuments() {
        val home = home()
        home.open(R.id.btnMe)
        val me = home.waitForPage(MeFragment::class.java)
        fun shown(id: Int) = me.requireView().findViewById<TextView>(id)!!.text.toString()
        waitFor("the profile") { shown(R.id.tv_owner_name) == "Nomsa Mthembu" }
        assertEquals("12-Jun-1982", shown(R.id.tv_date_of_birth))
        // The address shows the street, a double space, then city and province.
        assertEquals("22 Mofolo Road  Soweto Gauteng", shown(R.id.tv_address))
        assertEquals("South Africa", shown(R.id.tv_country_of_birth))
        assertEquals("Black African", shown(R.id.tv_race_type))
        assertEquals("ECD Level 4 Certificate", shown(R.id.tv_qualification))
        // Flags and links are read as pairs: police clearance first, then signed contract.
        assertEquals(listOf("N", "Upload", "Y", "Upload"), listOf(shown(R.id.tv_police_clearance), shown(R.id.tv_upload_Police_Clearance),
            shown(R.id.tv_signed_contract), shown(R.id.tv_upload_signed_contract_view)))

        home.click(R.id.btn_JobDescription)
        // The job description opens the server's document link in a browser intent.
        assertEquals("https://downloads.example/236/Principal-job-description.pdf?v=1616157149", started(home).dataString)

        // The teacher picks an image from the gallery for the police clearance.
        UserPreference.instance(home).permitCamera = true
        home.click(R.id.tv_upload_Police_Clearance)
        assertEquals(Intent.ACTION_PICK, started(home).action)
        val png = File(app.cacheDir, "clearance.png")
        // A 4x4 PNG is written to the cache to be returned as the picked image.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // onActivityResult is called directly with request code 1 and the file URI, as the picker
        // would return it.
        me.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Once the file is stored, the link changes from Upload to View.
        waitFor("the stored document") { shown(R.id.tv_upload_Police_Clearance) == "View" }
        val url = franchisee().s("police_clearance_document")!!
        // The stored URL lies under the stub server's documents path and keeps the .png extension.
        assertTrue(url.startsWith(server.baseUrl + "/documents/file_") && url.endsWith(".png"))
        // Exactly one document is kept, and it has content.
        assertTrue(server.state.documents.values.single().isNotEmpty())
        // The signed-contract link is not changed by the police clearance upload.
        assertEquals("Upload", shown(R.id.tv_upload_signed_contract_view))

        // With a document stored, the same link opens it by its URL in a viewer.
        home.click(R.id.tv_upload_Police_Clearance)
        val view = started(home)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }

    @Test
    fun editProfileChecksEachFieldAndSavesToTheServer() {
        val home = home()
        home.openMe()
        home.click(R.id.tvEdit)
        val edit = home.waitForPage(EditMeFragment::class.java)
        val form = edit.requireView()
        fun field(id: Int) = form.findViewById<TextView>(id)!!
        fun spinner(id: Int) = form.findViewById<Spinner>(id)!!.selectedItem.toString()
        // The form is filled from the server's profile before any field is read.
        waitFor("the form") { field(R.id.tv_first_name).text.toString() == "Nomsa" }
        assertEquals(listOf("Mthembu", "0825550199", "nomsa@owner.example", "12-Jun-1982", "8206120123081", "6500", "22 Mofolo Road", "1804"),
            listOf(R.id.tv_last_name, R.id.tv_mobile_number, R.id.tv_email_address, R.id.dob, R.id.tv_id_number, R.id.txtSalary, R.id.tv_address, R.id.tv_ZipCode).map { field(it).text.toString() })
        assertEquals(listOf("South Africa", "Black African", "ECD Level 4 Certificate", "Soweto", "Gauteng"),
            listOf(R.id.countrySpinner, R.id.raceSpinner, R.id.qualificationSpinner, R.id.citySpinner, R.id.provinceSpinner).map { spinner(it) })

        // A birth date 20 years before this year falls under 21 for the age check.
        val under21 = "01-Jan-" + (java.time.LocalDate.now().year - 20)
        // Each case breaks one field, saves, reads the toast and puts the good value back, so each
        // save fails on that one field only.
        for ((id, bad, message) in listOf(
            Triple(R.id.tv_first_name, "", "Please enter your First Name"),
            Triple(R.id.tv_last_name, "", "Please enter your Last Name"),
            Triple(R.id.tv_email_address, "", "You must enter an email address"),
            Triple(R.id.tv_mobile_number, "082555", "You must enter a valid cell Number"),
            Triple(R.id.dob, "", "Please enter your Date of Birth"),
            Triple(R.id.dob, under21, "You must be older than 21 to register as an ECD Owner"),
            Triple(R.id.tv_id_number, "", "You must enter a valid ID number"),
            Triple(R.id.tv_address, "", "You must enter a valid Address")
        )) {
            val good = field(id).text.toString()
            field(id).text = bad
            home.click(R.id.btnSave)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            field(id).text = good
        }
        // An email with nothing after @ gets past the empty check, and the error is set on the
        // field instead of a toast.
        field(R.id.tv_email_address).text = "nomsa@"
        home.click(R.id.btnSave)
        assertEquals("Enter a valid email address.", (field(R.id.tv_email_address) as EditText).error)

        field(R.id.tv_email_address).text = "nomsa@owner.example"
        field(R.id.tv_first_name).text = "Nomvula"
        field(R.id.txtSalary).text = "7000"
        field(R.id.dob).text = "05-Mar-1980"
        // Spinner positions 1, 4 and 1 select Cape Town, Other and Degree, as asserted next.
        form.findViewById<Spinner>(R.id.citySpinner)!!.setSelection(1)
        form.findViewById<Spinner>(R.id.raceSpinner)!!.setSelection(4)
        form.findViewById<Spinner>(R.id.qualificationSpinner)!!.setSelection(1)
        assertEquals(listOf("Cape Town", "Other", "Degree"), listOf(R.id.citySpinner, R.id.raceSpinner, R.id.qualificationSpinner).map { spinner(it) })
        home.click(R.id.btnSave)
        // Success is recognised by the Close button of the latest dialog.
        waitFor("the success dialog") { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.btnClose) != null }
        val person = franchisee().getAsJsonObject("person")
        // The server keeps the birth date as yyyy-MM-dd, and the spinner choices as ids.
        assertEquals(listOf("Nomvula", "1980-03-05", "3", "7000", "5", "4"), listOf(person.s("first_name"), person.s("date_of_birth"),
            person.getAsJsonObject("address").s("city_id"), franchisee().s("current_salary"), person.s("race_type_id"), franchisee().s("qualification_type_id")))

        // Close goes back to the Me page, which shows the stored profile.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnClose)!!.performClick()
        val me = home.waitForPage(MeFragment::class.java)
        // The Me page fetches again and shows the new first name.
        waitFor("the new profile") { me.requireView().findViewById<TextView>(R.id.tv_owner_name)!!.text.toString() == "Nomvula Mthembu" }
        assertEquals("05-Mar-1980", me.requireView().findViewById<TextView>(R.id.tv_date_of_birth)!!.text.toString())
        // The new city appears in the address line.
        assertTrue(texts(me.requireView()).contains("22 Mofolo Road  Cape Town Gauteng"))
    }

    @Test
    fun changePasswordChecksTheFormStoresTheChangeAndNeedsAConnection() {
        val home = home()
        // Opened while offline, the page warns and keeps Submit disabled.
        setConnected(false)
        home.open(R.id.btnChangePassword)
        home.waitForPage(ChangePasswordFragment::class.java)
        val offline = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This page works online only. Your connection status appears to be offline.", shadowOf(offline).message.toString())
        assertFalse(home.findViewById<Button>(R.id.btnSubmit)!!.isEnabled)
        offline.dismiss()
        setConnected(true)
        // Back online, the page is left so the next open gets it with a connection.
        home.onBackPressed()

        home.open(R.id.btnChangePassword)
        val page = home.waitForPage(ChangePasswordFragment::class.java).requireView()
        // Fills all three fields and submits in one step.
        fun fill(old: String, new: String, confirm: String) {
            page.findViewById<EditText>(R.id.tv_change_old_pwd)!!.setText(old)
            page.findViewById<EditText>(R.id.tv_change_new_pwd)!!.setText(new)
            page.findViewById<EditText>(R.id.tv_change_conf_pwd)!!.setText(confirm)
            home.click(R.id.btnSubmit)
        }
        // A wrong old password gives both a toast and an error on the old-password field.
        fill("Wrong1234", "Password9", "Password9")
        assertEquals("You must enter the correct old password", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.old_password_incorrect), page.findViewById<EditText>(R.id.tv_change_old_pwd)!!.error)
        fill(TEACHER_PASSWORD, "Password9", "Password8")
        // A confirmation that differs from the new password is refused.
        assertEquals("Confirm password is not matched", ShadowToast.getTextOfLatestToast())
        fill(TEACHER_PASSWORD, "Pass9", "Pass9")
        // A new password shorter than 8 characters is refused.
        assertEquals("The new password must be at least 8 characters", ShadowToast.getTextOfLatestToast())
        // After the three refused attempts, the server still holds the original password.
        assertEquals(TEACHER_PASSWORD, server.state.userByEmail(TEACHER)!!.s("password"))

        // A valid change, confirmed by the success dialog's message.
        fill(TEACHER_PASSWORD, "Password9", "Password9")
        waitFor("the success dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_welldone_message)?.text?.toString() == app.getString(R.string.password_updated)
        }
        // The server now stores the new password, which the next sign-in below uses.
        assertEquals("Password9", server.state.userByEmail(TEACHER)!!.s("password"))

        // The next start signs in with the stored new password and reaches the home page.
        assertTrue(follow(follow(launch(LoginActivity::class.java))) is HomeScreen)
    }

    @Test
    fun aboutShowsTheBuildAndSupportOpensHelpDeskAndWhatsApp() {
        val home = home()
        home.open(R.id.btnAbout)
        // Collects the About page's texts so that values can be checked by content, not by view
        // id.
        val about = texts(home.waitForPage(AboutFragment::class.java).requireView())
        assertTrue(about.containsAll(listOf("SUNFLOWER EDUCARE", "2.51", "16-Nov-2022", "https://service.example/api")))
        home.onBackPressed()

        home.open(R.id.btnSupport)
        home.waitForPage(SupportFragment::class.java)
        home.click(R.id.txtHelpDeskLink)
        // The help desk link opens in a browser intent.
        assertEquals("https://helpdesk.example/gas-portal/meerkat/helpdesk", started(home).dataString)

        // While the number is not saved, the contacts query returns no rows, and Support sends an
        // insert-contact intent.
        Contacts.saved = false
        // The contacts permission is granted, and the provider is registered under the contacts
        // authority so the app's query reaches it.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        home.click(R.id.whatsapp_contact)
        val insert = started(home)
        assertEquals(Intent.ACTION_INSERT, insert.action)
        // The support number is passed in the insert intent's phone extra.
        assertEquals("+27 82 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))

        // Once saved, the query returns the number and the same tap opens a chat instead.
        Contacts.saved = true
        home.click(R.id.whatsapp_contact)
        val chat = started(home).data!!
        assertEquals("api.whatsapp.com", chat.host)
        // The chat link carries the number without spaces and prefilled text naming the teacher,
        // their email and the school.
        assertTrue(chat.toString().startsWith("https://api.whatsapp.com/send?phone=+27825550100&text="))
        assertEquals("I am Thandi Nkosi on MEERKAT. My email is thandi@school.example. My school is SUNFLOWER EDUCARE. This is my query: ",
            chat.getQueryParameter("text"))
    }

    @Test
    fun editProfileRefusesAPlaceholderCityProvinceOrCountry() {
        // Removing country_of_birth_id leaves the fetched profile with no country of birth.
        franchisee().getAsJsonObject("person").remove("country_of_birth_id")
        val home = home()
        home.openMe()
        home.click(R.id.tvEdit)
        val form = home.waitForPage(EditMeFragment::class.java).requireView()
        fun spinner(id: Int) = form.findViewById<Spinner>(id)!!
        waitFor("the form") { form.findViewById<TextView>(R.id.tv_first_name)!!.text.toString() == "Nomsa" }
        // City and province at position 0 are each refused with their own toast, and the earlier
        // position is then restored.
        for ((id, message) in listOf(R.id.citySpinner to "You must enter a valid City", R.id.provinceSpinner to "You must enter a valid Province")) {
            val good = spinner(id).selectedItemPosition
            spinner(id).setSelection(0)
            home.click(R.id.btnSave)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            spinner(id).setSelection(good)
        }
        // The profile has no country yet: the form asks for one, and saves once it is picked.
        settle("the country placeholder") { DataManager.staffInstance.country_of_birth == null }
        // Saving before a country is picked shows the country toast.
        home.click(R.id.btnSave)
        assertEquals("You must enter a valid Country of Birth", ShadowToast.getTextOfLatestToast())
        // Picking position 2 sets the profile's country id to 2, which the save then stores on the
        // server.
        spinner(R.id.countrySpinner).setSelection(2)
        settle("the country") { DataManager.staffInstance.country_of_birth?.id == 2 }
        home.click(R.id.btnSave)
        waitFor("the saved profile") { franchisee().getAsJsonObject("person").s("country_of_birth_id") == "2" }
        // City and region keep their fetched ids, 2 and 1.
        assertEquals(listOf("2", "1"), listOf("city_id", "region_id").map { franchisee().getAsJsonObject("person").getAsJsonObject("address").s(it) })
    }

    @Test
    fun editProfileLeftBeforeItsFetchAnswersLoadsAgainOnReturn() {
        val home = home()
        home.openMe()
        // Edit Me opens and About replaces it at once, before the main thread can take the fetch's answer.
        home.findViewById<TextView>(R.id.tvEdit)!!.performClick()
        home.supportFragmentManager.executePendingTransactions()
        home.loadPage(AboutFragment())
        home.supportFragmentManager.executePendingTransactions()
        // The wait is for the loading dialog to close.
        settle("the loader to close") { ShadowDialog.getLatestDialog()?.isShowing == false }
        // Back on Edit Me, the form must still fill with the server's profile.
        home.onBackPressed()
        val form = home.waitForPage(EditMeFragment::class.java).requireView()
        waitFor("the form") { form.findViewById<TextView>(R.id.tv_first_name)!!.text.toString() == "Nomsa" }
    }

    /** The phone's contacts: the support number is saved once [saved] is set. */
    class Contacts : ContentProvider() {
        /**
         * saved lives in the companion object, so the test can switch it whatever instance
         * Robolectric creates.
         */
        companion object { var saved = false }

        /**
         * Returns a cursor with the requested columns. When saved is set it holds one row with id,
         * number and name, whatever the query asks.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { if (saved) addRow(arrayOf(1, "+27825550100", "Acme Support")) }

        /**
         * The remaining operations return empty results.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
