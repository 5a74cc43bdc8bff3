/*
 * Lets the signed-in user change their password. onViewCreated attaches the submit handler only
 * when the activity is not reported as offline, and otherwise dims the button and shows an
 * online-only prompt. A tap runs formValid, which checks the three fields in a fixed order and
 * stops at the first failure with a toast. changePassword then sends the old, new and confirm
 * values through UserService. On success it stores the new password in UserPreference and shows a
 * full-width dialog whose close button leaves the screen.
 */
package za.org.zalvatro.fragments.MyProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.kittinunf.result.Result

import za.org.zalvatro.R
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.android.showOnlineOnlyConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.validateRequired
import za.org.zalvatro.service.UserService

class ChangePasswordFragment: Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If activity is null, the comparison yields false, so the else branch runs and the
        // listener is still attached.
        if (activity?.isNotConnected() == true) {
            // When offline, the button is disabled and set to half opacity, and no click listener
            // is set on it.
            requireView().findViewById<Button>(R.id.btnSubmit).isEnabled = false
            requireView().findViewById<Button>(R.id.btnSubmit).alpha = 0.5f

            activity?.showOnlineOnlyConfirmation()
        }
        else {
            requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            za.org.zalvatro.meerkat.R.id.btnSubmit -> {
                // changePassword runs only when every check in formValid passes, and its Boolean
                // result is ignored here.
                if(formValid()) {
                    changePassword()
                }
            }
        }
    }


    /**
     * Checks run in this order: old password filled, old password equal to
     * CurrentUser.user_password, new filled, confirm filled, new equal to confirm, new at least 8
     * characters, then the required-field validation of all three. Each failing step returns false
     * at once, so a tap shows only one toast. For example, a correct old password with "abc12"
     * typed twice passes the match check but fails the length check.
     */
    private fun formValid(): Boolean {
        if (requireView().findViewById<EditText>(R.id.tv_change_old_pwd).text.toString().isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT).show()
            return false
        }

        // The typed old password is compared with the value held in CurrentUser. On a mismatch the
        // field is cleared and then validated with the incorrect-password message.
        if(requireView().findViewById<EditText>(R.id.tv_change_old_pwd).text.toString() != CurrentUser.user_password) {
            Toast.makeText(requireActivity(), "You must enter the correct old password", Toast.LENGTH_SHORT).show()
            requireView().findViewById<EditText>(R.id.tv_change_old_pwd).setText("")

            requireView().findViewById<EditText>(R.id.tv_change_old_pwd).validate(getString(R.string.old_password_incorrect)) { it.validateRequired() }

            return false
        }
        /*old password done*/

        if (requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString().isEmpty() ) {
            Toast.makeText(requireActivity(), getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT).show()
            return false
        }

        if (requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).text.toString().isEmpty() ) {
            Toast.makeText(requireActivity(), getString(R.string.please_fill_in_the_fields_marked_with_the_star),
                Toast.LENGTH_SHORT).show()
            return false
        }

        if(requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString() != requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).text.toString() ) {
            Toast.makeText(requireActivity(), "Confirm password is not matched", Toast.LENGTH_SHORT).show()
            requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).setText("")

            requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).validate(getString(R.string.confirm_password_not_matched)) { it.validateRequired() }
            return false
        }

        // The length is counted in characters of the new value: 7 fails and 8 passes. Both the new
        // and confirm fields are cleared, so the user has to retype both.
        if (requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString().length < 8) {
            Toast.makeText(requireActivity(), "The new password must be at least 8 characters", Toast.LENGTH_SHORT).show()
            requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).setText("")
            requireView().findViewById<EditText>(R.id.tv_change_new_pwd).setText("")

            requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).validate(getString(R.string.new_password_8_characters)) { it.validateRequired() }
            return false
        }

        // The && chain short-circuits, so validate is not called on the later fields once one
        // returns false. All three fields were already checked as non-empty above.
        return      requireView().findViewById<EditText>(R.id.tv_change_old_pwd).validate(getString(R.string.this_field_is_required)) { it.validateRequired() } &&
                requireView().findViewById<EditText>(R.id.tv_change_new_pwd).validate(getString(R.string.this_field_is_required)) { it.validateRequired() } &&
                requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).validate(getString(R.string.this_field_is_required)) { it.validateRequired() }
    }


    /**
     * Returns true as soon as the request is set up, not when it succeeds. The real outcome
     * arrives later in the responseString callback, which also dismisses the loader.
     */
    private fun changePassword(): Boolean {
        val loader = activity?.showloader()
        val oldpassword = requireView().findViewById<EditText>(R.id.tv_change_old_pwd).text.toString()
        val newpassword = requireView().findViewById<EditText>(R.id.tv_change_new_pwd).text.toString()
        val confirmpassword = requireView().findViewById<EditText>(R.id.tv_change_conf_pwd).text.toString()


        // formValid already rejects a mismatch, so this branch only matters when changePassword is
        // reached without that check.
        if(newpassword != confirmpassword) {
            Toast.makeText(requireActivity(), "Confirm password is wrong.", Toast.LENGTH_LONG).show()
            return false
        }

        var request = UserService().changePassword(oldpassword, newpassword, confirmpassword)

        // The callback handles both outcomes of the Result. Success stores the password and shows
        // the dialog. Failure prints the exception and shows a generic toast. The loader is
        // dismissed after either branch.
        request.responseString { _, _, result ->

            when(result) {
                is Result.Success -> {
                    val response = result.get()
                    // Storing the new password keeps the local old-password check in formValid and
                    // the next start's sign-in in step with the server.
                    UserPreference.setUser_password(UserPreference.instance(requireActivity()), newpassword)
                    showSuccessDialog()
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    println(ex)
                    Toast.makeText(requireActivity(), "Something went wrong. Please contact support.", Toast.LENGTH_LONG).show()
                }
            }

            loader?.dismiss()
        }

        return true
    }


    /**
     * Reuses the enrol_learner_step6 layout with its message replaced by the password-updated
     * text. The dialog cannot be cancelled, so the close button is the only way out. That button
     * dismisses the dialog and then triggers a back press, which leaves this screen.
     */
    private fun showSuccessDialog() {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val layoutdialog: View = layoutInflater.inflate(R.layout.enrol_learner_step6, null)
        val mBuilder = Dialog(requireActivity())
        val btnclose: Button = layoutdialog.findViewById(za.org.zalvatro.meerkat.R.id.btnClose) as Button

        val tvWelldonemessage = layoutdialog.findViewById(R.id.tv_welldone_message) as TextView
        tvWelldonemessage.text = getString(R.string.password_updated)

        btnclose.setOnClickListener {
            mBuilder.dismiss()
            activity?.onBackPressed()
        }

        val layoutParams = WindowManager.LayoutParams()
        // The layout params start from the dialog window's current attributes, and only the size
        // and gravity are then overridden.
        layoutParams.copyFrom(mBuilder.window?.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, otherwise the
        // call throws.
        mBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mBuilder.setContentView(layoutdialog)
        mBuilder.setCancelable(false)
        mBuilder.window?.attributes = layoutParams
        // This setLayout runs after the attributes are applied and overrides the height to
        // WRAP_CONTENT. The shown dialog fills the width but is only as tall as its content.
        mBuilder.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        mBuilder.show()


    }
}
