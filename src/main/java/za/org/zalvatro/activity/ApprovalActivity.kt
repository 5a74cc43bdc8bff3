/*
 * Shows a terms-acceptance screen whose agreement line is worded by build flavor, using
 * CurrentUser's name and email. Accepting sends the acceptance for CurrentUser.id through
 * UserService. On success it passes this activity's extras on to the school listing (GIRAFFE,
 * MEERKAT) or the home screen (LION); on failure it shows the API error. The terms button opens
 * the privacy policy page in an external viewer. Logging out clears stored preferences and the
 * local database, then returns to LoginActivity, and Back asks for confirmation before closing the
 * whole task.
 */
package za.org.zalvatro.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.result.Result
import kotlinx.android.synthetic.main.approval_screen.*
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.service.UserService

class ApprovalActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.approval_screen)


        btnAcceptAll.setOnClickListener(this)
        btnViewTerms.setOnClickListener(this)
        btnLogOut.setOnClickListener(this)


        // All three buttons are made visible here, whatever visibility the layout gives them.
        btnAcceptAll.visibility = View.VISIBLE
        btnViewTerms.visibility = View.VISIBLE
        btnLogOut.visibility = View.VISIBLE

        // If the flavor matches none of the three branches, txtAgree keeps the text the layout
        // gives it.
        when (BuildConfig.FLAVOR) {
            BuildFlavor.GIRAFFE.apply() -> {
                txtAgree.text = "I am ${CurrentUser.name}, an ECD Owner, using email ${CurrentUser.emailAddress} to login."
            }
            BuildFlavor.MEERKAT.apply() -> {
                txtAgree.text = "I am ${CurrentUser.name}, an ECD Teacher, using email ${CurrentUser.emailAddress} to login."
            }
            BuildFlavor.LION.apply() -> {
                txtAgree.text = "I am ${CurrentUser.name}, an ECD Parent, using email ${CurrentUser.emailAddress} to login."
            }
        }

    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click does nothing.
        val id = v?.id
        when (id) {
            za.org.zalvatro.meerkat.R.id.btnAcceptAll -> {
                saveAcceptance()
            }
            za.org.zalvatro.meerkat.R.id.btnViewTerms -> {
                fetchPrivacyPolicy()
            }
            za.org.zalvatro.meerkat.R.id.btnLogOut -> {
                // Stored state is wiped before leaving, so LoginActivity starts with no user data
                // left. CLEAR_TOP removes any activities that sit above an existing LoginActivity
                // in the task.
                clearLog()
                finish()
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun onBackPressed() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Exit")
        alertDialog.setMessage("Are you sure, you want to exit?")
        alertDialog.setPositiveButton("Yes") { dialogInterface, in1 ->
            dialogInterface.dismiss()
            // finishAffinity closes this activity and those below it with the same affinity, so
            // the app exits instead of going back to the previous screen.
            finishAffinity()
        }
        alertDialog.setNegativeButton("No") { dialogInterface, in1 ->
            dialogInterface.dismiss()
        }
        val closeDialog: AlertDialog = alertDialog.create()
        closeDialog.show()
    }

    private fun fetchPrivacyPolicy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/privacy-policy/")))
    }

    private fun saveAcceptance() {
        // The app only moves on after a successful response; after a failure the user stays here
        // and can tap accept again.
        UserService().acceptTerms(CurrentUser.id).responseString { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    showAPIError(this, result.getException())
                }
                is Result.Success -> {
                    when (BuildConfig.FLAVOR) {
                        BuildFlavor.GIRAFFE.apply() -> {
                            navigateSchoolActions()
                        }
                        BuildFlavor.MEERKAT.apply() -> {
                            navigateSchoolActions()
                        }
                        BuildFlavor.LION.apply() -> {
                            navigateHomeActions()
                        }
                    }
                }
            }
        }
    }

    private fun navigateSchoolActions() {
        // The extras this activity was started with are copied to the next screen. From here on,
        // the local name intent hides the activity's own intent.
        val args = intent.extras
        val intent = Intent(this, SchoolListingActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (args != null) {
            intent.putExtras(args)
        }
        startActivity(intent)
    }
    private fun navigateHomeActions() {
        val args = intent.extras
        val intent = Intent(this, HomeScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (args != null) {
            intent.putExtras(args)
        }
        startActivity(intent)
    }

    private fun clearLog() {
        val userPreference = UserPreference.instance(this)
        // getClearValues returns a function, which is called at once to clear the preferences
        // before the database file is deleted.
        val clearAll = UserPreference.getClearValues(userPreference)
        clearAll()
        deleteDatabase("meerkat.db")
    }

}
