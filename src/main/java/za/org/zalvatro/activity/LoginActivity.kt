/*
 * Runs the login screen for three build flavors (GIRAFFE, MEERKAT, LION), which differ in which
 * server role may log in and which screen a logged-in user sees next. onCreate either resumes a
 * saved session or shows the form, and both paths lead to signIn. signIn posts the credentials
 * through UserService, stores the returned user in UserPreference and checks the role.
 * navigateToAction then reads the role and approval date back from UserPreference, subscribes to
 * Firebase topics and opens the next screen, so the values written in signIn must be stored before
 * it runs. The flavor is not stored; each step compares BuildConfig.FLAVOR again.
 */
package za.org.zalvatro.activity

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import java.nio.charset.StandardCharsets
import java.util.Date

import org.json.JSONObject

import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.isConnected
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.UserInfo
import za.org.zalvatro.data.models.UserRole
import za.org.zalvatro.service.UserService

/**
 * Acts as its own click listener; onClick dispatches on the view id for the sign-in,
 * forgot-password and register buttons.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setVersionPolicy()
        val userPreference = UserPreference.instance(this)

        // A saved session needs all four values. If any one is missing, the else branch shows the
        // plain form and makes no automatic sign-in.
        if (UserPreference.getUser_id(userPreference) != null
            && UserPreference.getUser_email(userPreference) != null
            && UserPreference.getToken(userPreference) != null
            && UserPreference.getUser_password(userPreference) != null
        ) {
            if (isConnected(this)) {
                // Signs in again with the stored email and password. The result arrives later in
                // the signIn callback, which may navigate away after the form below has been
                // built.
                signIn(UserPreference.getUser_email(userPreference)!!, UserPreference.getUser_password(userPreference)!!)
            }
            // Online, the form is set up behind the sign-in, so a failed sign-in leaves it for another try.
            if (isConnected(this) || check_Is_TokenExpired(UserPreference.getToken(userPreference)!!)) {
                // Offline with a token whose exp is still ahead, the form is skipped and
                // navigateToAction runs on the stored role and approval date alone. Offline with
                // an expired token, the form is shown, and its sign-in button can then only report
                // that the app is offline.
                setContentView(R.layout.login_page)

                val btnSignIn: TextView = findViewById(R.id.btnSignIn)
                btnSignIn.setOnClickListener(this)

                val btnForgotPwd: TextView = findViewById(R.id.btnForgotPwd)
                btnForgotPwd.setOnClickListener(this)

                // In this resumed-session branch MEERKAT keeps its register button active, while
                // the fresh-form branch below hides it. GIRAFFE keeps the button active and LION
                // hides it in both branches.
                if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
                    val btnRegister: TextView = findViewById(R.id.btnRegister)
                    btnRegister.setOnClickListener(this)
                } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
                    val btnRegister: TextView = findViewById(R.id.btnRegister)
                    btnRegister.setOnClickListener(this)
                } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
                    val btnRegister: TextView = findViewById(R.id.btnRegister)
                    btnRegister.visibility = View.GONE
                }

                val txtAppVersion: TextView = findViewById(R.id.txtAppVersion)
                // This label is split over lines, while the fresh-form label below is on one line.
                // Both repeat the version number that signIn sends as its own literal, so a
                // version change touches all three places.
                txtAppVersion.text = "Version: 2.51\nReleased: 16-Nov-2022\nBuild: prod_"
            } else navigateToAction()
        } else {
            // No complete saved session, so the form is shown and the app waits for the user.
            setContentView(R.layout.login_page)

            val btnSignIn: TextView = findViewById(R.id.btnSignIn)
            btnSignIn.setOnClickListener(this)

            val btnForgotPwd: TextView = findViewById(R.id.btnForgotPwd)
            btnForgotPwd.setOnClickListener(this)

            if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
                val btnRegister: TextView = findViewById(R.id.btnRegister)
                btnRegister.setOnClickListener(this)
            } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
                val btnRegister: TextView = findViewById(R.id.btnRegister)
                btnRegister.visibility = View.GONE
            } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
                val btnRegister: TextView = findViewById(R.id.btnRegister)
                btnRegister.visibility = View.GONE
            }

            val txtAppVersion: TextView = findViewById(R.id.txtAppVersion)
            txtAppVersion.text = "Version: 2.51 Released: 16-Nov-2022 Build: prod_"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Both fields are read at click time, and an empty field is sent as it is.
            R.id.btnSignIn -> {
                var email: EditText = findViewById(R.id.txtUserName)
                var password: EditText = findViewById(R.id.txtPwd)

                // Without a connection no request is made, and the toast is the only feedback.
                if (isConnected(this)) {
                    signIn(email.text.toString(), password.text.toString())
                } else {
                    val msg =
                        "Your connection status appears to be offline. Internet connectivity is required for logging into the app."
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }

            R.id.btnForgotPwd -> {
                // CLEAR_TOP reuses an instance of the target screen already in this task and
                // closes any activities above it.
                val intent = Intent(this, ForgotPasswordActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent)
            }

            R.id.btnRegister -> {
                val intent = Intent(this, RegisterActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent)
            }
        }
    }

    private fun signIn(txtUserNameValue: String, txtPwdValue: String) {
        val dialog = this.showloader()
        // The app version goes with the credentials. responseObject parses the body into UserInfo
        // with Gson and calls back with Success or Failure.
        val request = UserService().validationUser(txtUserNameValue, txtPwdValue, "2.51")
        request.responseObject<UserInfo>(Gson()) { _, _, result: Result<UserInfo, FuelError> ->
            run {
                when (result) {
                    is Result.Success -> {
                        val user = result.get()
                        val userPreference = UserPreference.instance(this)
                        // All user fields are written before the role check, so a user without a
                        // permitted role still has them stored until clearLog below wipes them.
                        // The typed password is kept for the automatic sign-in in onCreate.
                        UserPreference.setUser_id(userPreference, user.user.id)
                        UserPreference.setUser_email(userPreference, user.user.email)
                        UserPreference.setUser_password(userPreference, txtPwdValue)
                        UserPreference.setUser_name(userPreference, user.user.name)
                        // school_staff may be null. toSafeString then turns the missing ids into
                        // text, and that text later goes into the topic names in
                        // subscribeToNotifications.
                        UserPreference.setUser_role_id(userPreference, user.user.school_staff?.id.toSafeString())
                        UserPreference.setSchoolId(userPreference, user.user.school_staff?.school_id.toSafeString())
                        UserPreference.setToken(userPreference, user.token)
                        UserPreference.setApproved_date(userPreference, user.user.approved_date)

                        // Returns the first role name this flavor permits, or an empty string when
                        // none is permitted.
                        val role = checkRolesForIsAccessibleToLoginIntoThisApp(user.user.roles)

                        if (role.isNotEmpty()) {
                            UserPreference.setUser_role(userPreference, role)

                            // The stored name is tested as a lowercase substring. For GIRAFFE only
                            // text containing FRANCHISEE passes here, so a stored name that
                            // matched only PRINCIPAL in
                            // checkRolesForIsAccessibleToLoginIntoThisApp gets the toast, and the
                            // user stays on the form.
                            if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
                                val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
                                if (roles.contains(Role.FRANCHISEE.toString().lowercase())) {
                                    navigateToAction()
                                } else {
                                    val msg = "User does not have role to access GIRAFFE"
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                                }
                            } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
                                val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
                                if (roles.contains(Role.TEACHER.toString().lowercase())) {
                                    navigateToAction()
                                } else {
                                    val msg = "User does not have role to access MEERKAT"
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                                }

                            } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
                                val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
                                if (roles.contains(Role.PARENT.toString().lowercase())) {
                                    navigateToAction()
                                } else {
                                    val msg = "User does not have role to access LION"
                                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            // No permitted role: clearLog drops the stored preferences and the
                            // local database, so the next launch finds no saved session.
                            clearLog()
                            val msg = "Invalid username or password"
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                    is Result.Failure -> {
                        // A Failure carries the HTTP response. Utils.handleAPIError turns its JSON
                        // body into messages, and each message is shown as its own toast.
                        val ex = result.getException()
                        println(ex)
                        var errorMessage = Utils.handleAPIError(ex.response.body().asString("application/json"))
                        for (msg in errorMessage) {
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Runs after either branch, once the callback has handled the result.
                dialog.dismiss()
            }
        }
    }

    private fun subscribeToNotifications() {
        val userPreference = UserPreference.instance(this)

        // Only LION subscribes per learner. It first calls fetchLearners, then reads the learner
        // list back from DataManager.Factory.
        if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
            fetchLearners()
            // Subscribe to FCM topic
            for (learner in DataManager.Factory.getLearnerSearchResults()) {
                // Topics are keyed by school id and learner id. A learner with school_id 7 and id
                // 42 gives prod_LEARNER_PAYMENT_7_42 and prod_LEARNER_ATTENDANCE_7_42.
                val paymentTopic = "prod_LEARNER_PAYMENT_${learner.school_id}_${learner.id}"
                val attendanceTopic = "prod_LEARNER_ATTENDANCE_${learner.school_id}_${learner.id}"

                FirebaseMessaging.getInstance().subscribeToTopic(paymentTopic)
                FirebaseMessaging.getInstance().subscribeToTopic(attendanceTopic)
            }
        }

        // Every flavor also joins the school-wide topic and the topic for the stored role id. Both
        // values come from UserPreference as signIn wrote them.
        val school_id = UserPreference.getSchoolId(userPreference)
        FirebaseMessaging.getInstance().subscribeToTopic("prod_SCHOOL_GENERAL_$school_id")
        FirebaseMessaging.getInstance().subscribeToTopic("prod_TOPIC_" + UserPreference.getUser_role_id(userPreference).toSafeString())

        // Get Firebase notification device token
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                task.result?.token
            }
    }

    /**
     * Chooses the next screen from stored preferences only, so it serves both a fresh sign-in and
     * the offline path in onCreate.
     */
    private fun navigateToAction() {
        val userPreference = UserPreference.instance(this)

        if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
            val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
            // GIRAFFE turns away any stored role text containing TEACHER or PARENT; every other
            // text goes on.
            if (roles.contains(Role.TEACHER.toString().lowercase()) || roles.contains(Role.PARENT.toString().lowercase())) {
                val msg = "Invalid username or password"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            } else {
                subscribeToNotifications()
                val approval = UserPreference.getApproved_date(userPreference)

                // A null approval date opens the approval screen. Otherwise GIRAFFE and MEERKAT
                // open the school listing and LION opens the home screen.
                if (approval == null) {
                    navigateApproval()
                } else {
                    navigateSchoolActions()
                }
            }
        } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
            val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
            if (roles.contains(Role.TEACHER.toString().lowercase())) {
                // This is added to the activity's own launch intent, so the navigate methods copy
                // it as an extra into the next screen's intent.
                intent.putExtra("school_id", UserPreference.getSchoolId(userPreference))
                subscribeToNotifications()
                val approval = UserPreference.getApproved_date(userPreference)

                if (approval == null) {
                    navigateApproval()
                } else {
                    navigateSchoolActions()
                }
            } else {
                val msg = "Invalid username or password"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
            val roles = UserPreference.getUser_role(userPreference).toSafeString().lowercase()
            if (roles.contains(Role.PARENT.toString().lowercase())) {
                subscribeToNotifications()
                val approval = UserPreference.getApproved_date(userPreference)

                if (approval == null) {
                    navigateApproval()
                } else {
                    navigateHomeActions()
                }
            } else {
                val msg = "Invalid username or password"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun navigateApproval() {
        // The launch extras are read before the local intent variable hides the activity's intent
        // property.
        val extras = intent.extras
        val intent = Intent(this, ApprovalActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivity(intent)
    }

    private fun navigateSchoolActions() {
        val extras = intent.extras
        val intent = Intent(this, SchoolListingActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivity(intent)
    }

    /**
     * Called only from the LION branch; it forwards extras in the same way as the other two
     * navigate methods.
     */
    private fun navigateHomeActions() {
        val extras = intent.extras
        val intent = Intent(this, HomeScreen::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivity(intent)
    }

    private fun fetchLearners() {
        // The loader is dismissed as soon as findLearnersByParent returns, not from inside its
        // callback.
        val dialog = this.showloader()
        val dataFacade = DataFacade(this)
        val repository = dataFacade.getLearnerRepository()

        // The callback replaces the shared search results with the filtered learners, sorted by
        // ascending id. is_temporary and is_active are compared with false.toInt() and
        // true.toInt().
        repository.findLearnersByParent(CurrentUser.id)
        { learners ->
            // Keep only permanent, active learners
            DataManager.Factory.setLearnerSearchResults(
                learners.filter { x ->
                    x.is_temporary == false.toInt() && x.is_active == true.toInt()
                }.sortedBy { x -> x.id }
            )

            // The dates are reformatted in place on the objects held by DataManager.Factory, so
            // any later reader of the list sees the app format.
            for (learner in DataManager.Factory.getLearnerSearchResults()) {
                learner.date_of_birth = Utils.formatAppDate(learner.date_of_birth)
                learner.enrolled_at = Utils.formatAppDate(learner.enrolled_at)
                learner.started_on = Utils.formatAppDate(learner.started_on)
            }

            val learnersData = DataManager.Factory.getLearnerSearchResults()

            // The toast appears only when no learner is left after filtering.
            if (learnersData.isNullOrEmpty())
                Toast.makeText(this, "Your child is not enrolled or Active.", Toast.LENGTH_SHORT)
                    .show()
        }
        dialog.dismiss()
    }

    /**
     * Names are compared in lowercase, and a null name never matches. For example, under GIRAFFE
     * with roles Teacher then Principal, the filter keeps Principal, and that name is returned.
     */
    private fun checkRolesForIsAccessibleToLoginIntoThisApp(roles: List<UserRole>): String {
        var result = emptyList<UserRole>()

        if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
            //GIRAFFE
            result = roles.filter { x ->
                x.name?.lowercase() == Role.FRANCHISEE.toString().lowercase() ||
                        x.name?.lowercase() == Role.PRINCIPAL.toString().lowercase()
            }
        } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
            //MEERKAT
            result = roles.filter { x ->
                x.name?.lowercase() == Role.TEACHER.toString().lowercase()
            }
        } else if (BuildConfig.FLAVOR == BuildFlavor.LION.apply()) {
            //LION
            result = roles.filter { x ->
                x.name?.lowercase() == Role.PARENT.toString().lowercase()
            }
        }

        // Only the first match is returned. Its name cannot be null, because a null name never
        // passes the filter.
        return if (result.isEmpty()) "" else result.get(0).name!!
    }

    private fun clearLog() {
        val userPreference = UserPreference.instance(this)
        // getClearValues returns a function, and the trailing () calls it at once to clear the
        // stored values.
        UserPreference.getClearValues(userPreference)()

        // The same database name is deleted under every flavor.
        deleteDatabase("meerkat.db")
    }

    private fun setVersionPolicy() {
        if (android.os.Build.VERSION.SDK_INT > 9) {
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
    }

    /**
     * Splits the token on dots and Base64url-decodes the second part as a JSON payload. A token
     * with no dot throws at data[1].
     */
    private fun check_Is_TokenExpired(token: String): Boolean {
        val data = token.split(".")
        val bytes = Base64.decode(data[1], Base64.URL_SAFE)

        var tokenPayloadDecoded = String(bytes, StandardCharsets.UTF_8)
        val json = JSONObject(tokenPayloadDecoded)

        // exp is read as whole seconds and parsed as an Int; a missing exp key throws from the
        // JSONObject lookup.
        var expirationTime = json["exp"].toString()
        var expirationTimeSeconds: Int = java.lang.Integer.parseInt(expirationTime)

        val difference: Long = Date().time / 1000

        // The current time is also taken in seconds. With exp 1000 and now 1001 the token counts
        // as expired, while at exactly 1000 it does not.
        return (difference > expirationTimeSeconds)
    }
}
