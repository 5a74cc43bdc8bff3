/*
 * Lets a user ask for a password reset by email. Submit runs formValid first, and only a valid
 * form reaches forgotpassword. That method shows a loader and sends the address through
 * UserService. On failure it shows a toast for each message that Utils.handleAPIError pulls from
 * the JSON error body; on success it opens a dialog that cannot be cancelled, and its OK button
 * leads back to LoginActivity. The loader is dismissed after either outcome.
 */
package za.org.zalvatro.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.result.Result
import kotlinx.android.synthetic.main.forgot_password.*
import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.service.UserService

class ForgotPasswordActivity: AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_password)

        btnSubmit.setOnClickListener(this)

    }
    override fun onClick(view: View?) {
        val id = view?.getId()

        when (id) {
            za.org.zalvatro.meerkat.R.id.btnSubmit -> {
                if (formValid()) {
                    forgotpassword()
                }
            }
        }
    }
    /**
     * An empty field gets its own prompt. Any other input is checked with validateEmail, and that
     * check's result decides whether the form is valid.
     */
    private fun formValid(): Boolean {
        if (tv_forgot_pwd_email.text.toString().length == 0) {
            Toast.makeText(this, "Please enter your logon email address", Toast.LENGTH_SHORT).show()
            return false
        }

        else if (tv_forgot_pwd_email.text.toString().length != 0) {
            return tv_forgot_pwd_email.validate("Enter a valid email address.") { validateEmail(it) }
        }
        return true
    }

    private fun forgotpassword(){
        val progressBar = showloader(this)

        val myEmailAddress = tv_forgot_pwd_email.text.toString()

        UserService().forgotPassword(myEmailAddress).response { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    val errResp = result.getException().response
                    println(result.getException())

                    // The error body is read as text and split into user-facing messages, so an
                    // error with three messages shows three long toasts, one after another.
                    val data = errResp.body().asString("application/json")
                    val errors = Utils.handleAPIError(data)

                    errors.forEach { er ->
                        Toast.makeText(this, er, Toast.LENGTH_LONG).show()
                    }
                }
                is Result.Success -> {
                    // The response content is unpacked and thrown away; reaching this branch is
                    // enough to show the dialog.
                    val (_, _) = result.get()
                    showSuccessDialog()
                }
            }
            // This call sits outside the when, so the loader closes after both success and
            // failure.
            progressBar.dismiss()
        }
    }

    private fun showSuccessDialog() {
        val inflater : LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The enrol_learner_step6 layout is reused as the popup, and its message text is replaced
        // with the reset notice.
        val authCodePopupView : View = inflater.inflate(R.layout.enrol_learner_step6, null)
        val authCodeSuccessDialog = Dialog(this)
        val btnOK = authCodePopupView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        authCodePopupView.findViewById<TextView>(R.id.tv_welldone_message).text = "Your password has been reset. An email has been sent to your registered email address with a new password."


        // OK closes the dialog, leaves this screen through onBackPressed, then starts
        // LoginActivity with CLEAR_TOP, which brings back an existing login instance.
        btnOK.setOnClickListener {
            authCodeSuccessDialog.dismiss()
            onBackPressed()
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }


        val params = WindowManager.LayoutParams()
        // The window attributes start from the dialog's defaults and are then widened. The later
        // setLayout sets the height back to WRAP_CONTENT, so the window ends up full width but
        // only as tall as its content.
        params.copyFrom(authCodeSuccessDialog.window?.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.CENTER
        // requestWindowFeature has to run before setContentView, because Android throws once
        // content has been added.
        authCodeSuccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        authCodeSuccessDialog.setContentView(authCodePopupView)
        // Because the dialog cannot be cancelled, Back and taps outside do not close it; only OK
        // does.
        authCodeSuccessDialog.setCancelable(false)
        authCodeSuccessDialog.window?.attributes = params
        authCodeSuccessDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        authCodeSuccessDialog.show()
    }
}
