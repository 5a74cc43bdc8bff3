/*
 * Runs a registration form: it fills city and province spinners from lists shared on
 * DataManager.Factory, refreshed through the school repository's getCityList. Spinner choices are
 * written into DataManager.Factory.learnerInstance. On submit, formValid reads those choices and
 * the text fields. register then builds a RegisterUser from the same sources and sends it through
 * UserService. Success shows a full-screen dialog that leads to LoginActivity; failure shows a
 * toast for each error the API returns.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.result.Result

import java.util.Calendar

import kotlinx.android.synthetic.main.register_step2.*

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.validateEmail
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.RegisterUser
import za.org.zalvatro.service.UserService

/**
 * Handles clicks for btnSubmit and dob itself; every view is reached through the synthetic
 * properties of register_step2, so no view may be touched before setContentView runs.
 */
class RegisterActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before fetchCities and the listener setup, since both resolve views against
        // this layout.
        setContentView(R.layout.register_step2)
        fetchCities()
        btnSubmit.setOnClickListener(this)
        dob.setOnClickListener(this)
        setOnItemSelectedListeners()
    }

    /**
     * Puts a placeholder with id 0 at index 0 of each list, so position 0 in the listeners and id
     * 0 in formValid both mean that nothing was chosen.
     */
    private fun fetchCities() {
        val ctx = this
        val dialog = showloader(ctx)
        val schoolRepository = DataFacade(ctx).schoolRepository
        // A non-null result replaces both shared lists; a null result leaves the lists held before
        // unchanged.
        schoolRepository.getCityList { citylist ->
            if (citylist != null) {
                DataManager.Factory.cityList = citylist.cities
                DataManager.Factory.provinceList = citylist.provinces
            }
        }
        dialog.dismiss()
        // toMutableList builds a new list, so adding the placeholder does not alter the shared
        // DataManager list.
        val cityList = DataManager.Factory.cityList.toMutableList()
        cityList.add(0, City(0, "Select City"))

        val provinceList = DataManager.Factory.provinceList.toMutableList()
        provinceList.add(0, Province(0, "Select Province"))

        citySpinner.adapter = ArrayAdapter(ctx, R.layout.custom_spinner_item_province, cityList).apply {
            setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        }
        // Starts on the placeholder, so the user must pick a real city before formValid will pass.
        citySpinner.setSelection(0)

        provinceSpinner.adapter = ArrayAdapter(ctx, R.layout.custom_spinner_item_province, provinceList).apply {
            setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        }
        provinceSpinner.setSelection(0)

    }

    /**
     * The ids are compared against za.org.zalvatro.meerkat.R; a null view matches no branch, and
     * nothing happens.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            za.org.zalvatro.meerkat.R.id.btnSubmit -> {
                if(formValid()){
                    register()
                }
            }

            za.org.zalvatro.meerkat.R.id.dob -> {
                val datePicker = datepicker(dob, this@RegisterActivity)

                // One day is taken off the current time, so today and later days cannot be picked
                // as a date of birth.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DATE, - 1)
                datePicker.datePicker.maxDate = calendar.timeInMillis

                datePicker.show()
            }
        }
    }

    /**
     * Position 0 clears the city or province object but leaves the stored id unchanged; formValid
     * tests the object for null first, so a leftover id from an earlier choice still fails.
     */
    private fun setOnItemSelectedListeners() {
        citySpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.Factory.learnerInstance.city = null
                } else {
                    // The cast holds because the adapter was built from City items, and position 0
                    // never reaches this branch.
                    DataManager.Factory.learnerInstance.city = parent?.selectedItem as City
                    // Stores the selected city's own id.
                    DataManager.Factory.learnerInstance.city_id = (parent?.selectedItem as City).id
                }

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        provinceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (position == 0) {
                    DataManager.Factory.learnerInstance.province = null
                } else {
                    DataManager.Factory.learnerInstance.province = parent?.selectedItem as Province
                    // Same as the city listener: the selected province's own id.
                    DataManager.Factory.learnerInstance.province_id = (parent?.selectedItem as Province).id
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Checks run in order and return at the first failure, so the user sees only one toast at a
     * time; true means every check passed.
     */
    private fun formValid(): Boolean {
        if (txtSchoolName.text.toString().isEmpty()) {
            Toast.makeText(this,"Please enter your School Name", Toast.LENGTH_SHORT).show()
            return false
        }
        if (txtSchoolName.text.toString().isEmpty()) {
            Toast.makeText(this,"Please enter your School Name", Toast.LENGTH_SHORT).show()
            return false
        }
        if (txtFirstName.text.toString().isEmpty()) {
            Toast.makeText(this,"Please enter your First Name", Toast.LENGTH_SHORT).show()
            return false
        }
        if (txtLastName.text.toString().isEmpty()) {
            Toast.makeText(this,"Please enter your Last Name", Toast.LENGTH_SHORT).show()
            return false
        }
        if (tv_register_email.text.toString().isEmpty()) {
            Toast.makeText(this,"You must enter an email address", Toast.LENGTH_SHORT).show()
            return false
        }
        // Length is measured after trim, so "abc1234 " counts as 7 and is rejected, even though
        // register sends the untrimmed text.
        if (tv_password.text.toString().isEmpty() || tv_password.text.toString().trim().length < 8) {
            Toast.makeText(this,"You must enter 8 character Password", Toast.LENGTH_SHORT).show()
            return false
        }
        // Requires at least 10 characters after trimming, for example "0821234567"; content is not
        // checked.
        if (txtCellNumber.text.toString().isEmpty() || txtCellNumber.text.toString().trim().length < 10) {
            Toast.makeText(this,"You must enter a valid cell Number", Toast.LENGTH_SHORT).show()
            return false
        }
        if (dob.text.toString().isEmpty()) {
            Toast.makeText(this,"Please enter your Date of Birth", Toast.LENGTH_SHORT).show()
            return false
        } else {
            // The 21st birthday must be today or earlier, so month and day count as well as the year.
            val birthday21 = dob.text.toString().toDate().apply { add(Calendar.YEAR, 21) }
            if (birthday21.after(Calendar.getInstance())) {
                Toast.makeText(this,"You must be older than 21 to register as an ECD Owner", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        if (txtidno.text.toString().isEmpty()) {
            Toast.makeText(this,"You must enter a valid ID number", Toast.LENGTH_SHORT).show()
            return false
        }
        if (txtaddress.text.toString().isEmpty()) {
            Toast.makeText(this,"You must enter a valid Address", Toast.LENGTH_SHORT).show()
            return false
        }

        // An id of 0 is the "Select ..." placeholder entry
        if (DataManager.Factory.learnerInstance.city == null || DataManager.Factory.learnerInstance.city_id == null || DataManager.Factory.learnerInstance.city_id == 0) {
            Toast.makeText(this,"You must enter a valid City", Toast.LENGTH_SHORT).show()
            return false
        }
        if (DataManager.Factory.learnerInstance.province == null || DataManager.Factory.learnerInstance.province_id == null || DataManager.Factory.learnerInstance.province_id == 0) {
            Toast.makeText(this,"You must enter a valid Province", Toast.LENGTH_SHORT).show()
            return false
        }

        // Empty emails were rejected above, so whenever this point is reached, the format check
        // runs and its failure message comes from validate.
        if (tv_register_email.text.toString().isNotEmpty()) {
            if (!validate(tv_register_email, "Enter a valid email address.", { text -> validateEmail(text) })){
                return false
            }
        }

        return true
    }


    /**
     * Reads the city and province ids from learnerInstance, which the spinner listeners filled; it
     * is called only after formValid returned true.
     */
    private fun register() {
        val dialog = showloader(this)

        val schoolName = txtSchoolName.text.toString()
        val firstName = txtFirstName.text.toString()
        val lastName = txtLastName.text.toString()
        val email = tv_register_email.text.toString()
        val password = tv_password.text.toString()
        val cellNumber = txtCellNumber.text.toString()
        // Gender is the label text of the checked radio button, not an id.
        val gender = rdGender.findViewById<RadioButton>(rdGender.checkedRadioButtonId).text.toString()
        // The local dob hides the view property, but in its own initializer the name still refers
        // to the view, so the date text is read.
        val dob = dob.text.toString()
        val idno = txtidno.text.toString()
        val address = txtaddress.text.toString()
        val city_id = DataManager.Factory.learnerInstance.city_id
        val province_id = DataManager.Factory.learnerInstance.province_id

        val user = RegisterUser(schoolName, firstName, lastName, email, password, cellNumber,
                gender, dob, idno, address, city_id, province_id)


        // On failure, the response body is read as a JSON string and Utils.handleAPIError turns it
        // into messages, each shown as its own long toast.
        UserService().registerUser(user).response { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val data = result.get()
                    showSuccessDialog()
                }
                is Result.Failure -> {
                    val exception = result.getException()
                    println(exception)
                    val errors = exception.response.body().asString("application/json")
                    val errorsList = Utils.handleAPIError(errors)
                    for (error in errorsList.iterator()) {
                        Toast.makeText(this,error, Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Sits after the when, so the loader closes after both success and failure.
            dialog.dismiss()
        }
    }

    /**
     * Reuses the enrol_learner_step6 layout and replaces its message text; because the dialog
     * cannot be cancelled, the close button is the only way out.
     */
    private fun showSuccessDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.enrol_learner_step6, null)
        val dialog = Dialog(this)
        val closeButton = view.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)

        val message = view.findViewById<TextView>(R.id.tv_welldone_message)
        message.text = "You have successfully registered. Press CLOSE and then Login with the email and password you entered."

        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // onBackPressed leaves this screen, then CLEAR_TOP brings an existing
                // LoginActivity to the front and clears the activities above it.
                onBackPressed()
                val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

        })
        // The existing window attributes are copied, then width and height are set to fill; the
        // later setLayout call resets the height to WRAP_CONTENT, so in the end only the width
        // fills the screen.
        var params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window?.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.window?.attributes = params
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
