/*
 * Shows a franchisee's profile as an editable form and saves it back. When the view is created, it
 * fills five spinners from DataManager lists, each with a placeholder at index 0. It then loads
 * the profile on a worker thread and binds it into the views on the UI thread. Save runs
 * formValid, copies the views into the shared dataset and sends it from another worker thread;
 * each network call is made blocking with a CountDownLatch. The country of birth reaches the save
 * through DataManager.staffInstance, which the country spinner's listener sets, not by reading the
 * spinner at save time.
 */
package za.org.zalvatro.fragments.MyProfile

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.Calendar
import java.util.concurrent.CountDownLatch

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showToastMessage
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.validate
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType

/**
 * Acts as its own click listener for Save, Back and the date of birth view, sending each to a
 * branch of onClick.
 */
class EditMeFragment : Fragment(), View.OnClickListener {
    /**
     * Null until the profile fetch finishes, and null again if that fetch fails. The worker thread
     * writes it, while the spinner listeners, binddata and updateProfile read and change it on the
     * UI thread. updateProfile changes it in place and sends the same object.
     */
    var dataset: Franchisee? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_me_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header shows the name of DataManager.schoolInstance, which is also where
        // fetchProfileDetails and updateProfile get the franchisee id.
        requireView().findViewById<TextView>(R.id.tv_schoolname).text =
            DataManager.schoolInstance.name.toString()

        requireView().findViewById<TextView>(R.id.tv_schoolname_label).text =
            getString(R.string.franchisee_profile)

        // The adapters must be filled before binding, because binddata picks spinner positions in
        // these lists. The binding is posted to the UI thread, and this method also runs there, so
        // it cannot start before the listeners below are attached.
        fetchProvinces()
        fetchCities()
        fetchQualificationTypes()
        fetchCountries()
        fetchRaces()

        fetchProfileDetails()

        requireView().findViewById<EditText>(R.id.tv_first_name).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_preferred_name).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_last_name).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_mobile_number).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_email_address).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_address).isEnabled = false
        requireView().findViewById<EditText>(R.id.tv_ZipCode).isEnabled = false

        // This enables the same eight fields that were disabled just above, so they end up
        // editable.
        makeEditableControls()

        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.dob).setOnClickListener(this)
        setOnItemSelectedListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.btnSave -> {
                if (formValid()) {
                    updateProfile()
                }
            }
            za.org.zalvatro.meerkat.R.id.dob -> {
                // The latest selectable day is yesterday. For example, if today is day 10 of a
                // month, day 9 is the last one the picker allows.
                val datepicker: DatePickerDialog =
                    requireView().findViewById<TextView>(R.id.dob).datepicker(requireActivity())
                val today: Calendar = Calendar.getInstance()
                today.add(Calendar.DATE, -1);
                datepicker.datePicker.maxDate = today.timeInMillis
                datepicker.show()
            }
        }
    }

    /**
     * Of these listeners, only the country one writes to DataManager. The race and qualification
     * ones write into dataset, which may still be null if the user picks before the fetch ends,
     * and updateProfile reads those spinners again anyway.
     */
    private fun setOnItemSelectedListeners() {
        requireView().findViewById<Spinner>(R.id.countrySpinner).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Position 0 is the placeholder and clears the chosen country, which formValid
                    // then rejects.
                    if (position == 0) {
                        DataManager.staffInstance.country_of_birth = null
                        return
                    }
                    // Selections that binddata makes on this spinner reach staffInstance only
                    // through this listener. Nothing else in this class sets country_of_birth.
                    DataManager.staffInstance.country_of_birth = parent?.selectedItem as Country
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        requireView().findViewById<Spinner>(R.id.raceSpinner).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // This stores the selected RaceType's own id; the placeholder gives 0.
                    dataset?.person?.race_type_id = (parent?.selectedItem as RaceType).id ?: 0


                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        requireView().findViewById<Spinner>(R.id.qualificationSpinner).apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // This stores the selected QualificationType's own id; the placeholder gives 0.
                    dataset?.qualification_type_id = (parent?.selectedItem as QualificationType).id

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }


    }

    private fun fetchCities() {
        // toMutableList copies the list, so the placeholder is added to the copy and
        // DataManager.cityList keeps its own indices. binddata searches that unshifted list.
        val cityList = DataManager.cityList.toMutableList()
        // The placeholder with id 0 shifts every real city down by one position. binddata relies
        // on that shift.
        cityList.add(0, City(0, "Select City"))

        val cityAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province, cityList
        )
        cityAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = cityAdapter
        requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0, false)

    }

    private fun fetchProvinces() {
        val regionList = DataManager.provinceList.toMutableList()
        // Province is built with only an id and its name set afterwards, unlike the other
        // placeholders. formValid and updateProfile still see id 0 for it.
        regionList.add(0, Province(0).apply {
            name = "Select Province"
        })

        val provinceAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province, regionList
        )
        provinceAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = provinceAdapter
        requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)

    }

    private fun fetchQualificationTypes() {
        val list = DataManager.qualificationTypeList.toMutableList()
        list.add(0, QualificationType(0, "Select Qualification Type"))

        val qualificationAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province, list
        )
        qualificationAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province_center)

        requireView().findViewById<Spinner>(R.id.qualificationSpinner).adapter = qualificationAdapter
        requireView().findViewById<Spinner>(R.id.qualificationSpinner).setSelection(0, false)

    }

    private fun fetchCountries() {
        val countryList = DataManager.countryList.toMutableList()
        countryList.add(0, Country(0, "Select Country of Birth"))

        val countryAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province, countryList
        )
        countryAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = countryAdapter
        requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(0, false)

    }

    private fun fetchRaces() {
        val raceTypeList = DataManager.raceTypeList.toMutableList()
        raceTypeList.add(0, RaceType(0, getString(R.string.select_race_type)))

        val raceTypeAdapter = ArrayAdapter(
            requireActivity(),
            R.layout.custom_spinner_item_province, raceTypeList
        )
        raceTypeAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)

        requireView().findViewById<Spinner>(R.id.raceSpinner).adapter = raceTypeAdapter
        requireView().findViewById<Spinner>(R.id.raceSpinner).setSelection(0, false)

    }

    private fun fetchProfileDetails() {
        // A null franchisee id throws here, before any loader is shown or thread started.
        val franchiseeId = DataManager.schoolInstance.franchisee_id ?: throw NullPointerException()
        val fromActivityLoader = activity?.showloader()
        // The fetch runs off the main thread, and the views are only touched inside runOnUiThread.
        // If the fragment is detached, activity is null, so neither binding nor dismissing the
        // loader runs. If only the view is gone, nothing is bound: a new view fetches again.
        thread {
            // getFranchiseeProfile blocks this worker thread until the service answers. A failed
            // fetch leaves dataset null, and binddata then falls back to empty text and
            // placeholder positions everywhere.
            dataset = getFranchiseeProfile(franchiseeId)
            activity?.runOnUiThread {
                if (view != null) binddata()
                fromActivityLoader?.dismiss()
            }
        }
    }

    /**
     * Reads dataset field by field, using an empty string or the placeholder whenever a value or
     * any parent object is null. It changes dataset only once, to reformat date_of_birth.
     */
    fun binddata() {
        requireView().findViewById<EditText>(R.id.tv_first_name).setText(
            dataset?.person?.first_name ?: ""
        )
        requireView().findViewById<EditText>(R.id.tv_preferred_name).setText(
            dataset?.person?.preferred_name ?: "".toSafeString()
        )
        requireView().findViewById<EditText>(R.id.tv_last_name).setText(
            dataset?.person?.last_name ?: "".toSafeString()
        )
        requireView().findViewById<EditText>(R.id.tv_mobile_number).setText(
            dataset?.person?.contact_no ?: ""
        )
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).setText(
            dataset?.person?.alternative_number ?: ""
        )
        requireView().findViewById<EditText>(R.id.tv_email_address).setText(
            dataset?.person?.email ?: ""
        )
        requireView().findViewById<EditText>(R.id.tv_address).setText(
            dataset?.person?.person_address?.address ?: ""
        )
        requireView().findViewById<EditText>(R.id.tv_ZipCode).setText(
            dataset?.person?.person_address?.zip_code ?: "".toSafeString()
        )

        // Spinner positions are shifted by one for the placeholder entry at index 0

        //Set city drop down
        val cityList = DataManager.cityList.toMutableList()
        // Example: if city_id matches the City at index 4 of DataManager.cityList, the spinner
        // selects 4 + 1 = 5, which is that city in the shifted adapter. An id missing from the
        // list gives -1 + 1 = 0, the placeholder.
        if (dataset?.person?.person_address?.city_id != null) {
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(
                cityList.indexOfFirst {
                    dataset?.person?.person_address?.city_id == it.id
                }.plus(1)
            )
        } else {
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }
        //SET REGION DROP DOWN
        val regionList = DataManager.provinceList.toMutableList()
        DataManager.regionList.toMutableList()
        // The lookup searches provinceList, the same list fetchProvinces used to fill the spinner,
        // so the +1 shift lines up.
        if (dataset?.person?.person_address?.region_id != null) {
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(
                regionList.indexOfFirst {
                    dataset?.person?.person_address?.region_id == it.id
                }.plus(1)
            )
        } else {
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
        }

        //Set Salary

        requireView().findViewById<EditText>(R.id.txtSalary).apply {
            // Null salary shows as empty text. updateProfile turns empty text back into null.
            setText(dataset?.current_salary?.toString() ?: "")
        }

        //Set DOB
        dataset?.person?.date_of_birth = Utils.formatAppDate(dataset?.person?.date_of_birth.toSafeString())

        // The value shown is the date_of_birth just rewritten through Utils.formatAppDate.
        // formValid parses this text with toDate, and updateProfile saves it as is.
        requireView().findViewById<TextView>(R.id.dob).apply {
            text = dataset?.person?.date_of_birth.toString()
        }

        //Set ID number
        requireView().findViewById<EditText>(R.id.tv_id_number).apply {
            setText(dataset?.government_document_id ?: "")
        }

        //Set race
        val raceTypeList = DataManager.raceTypeList.toMutableList()
        // race_type_id is matched against RaceType ids with the same +1 shift. A value of 0 left
        // by the placeholder finds no match and stays on position 0, unless a RaceType with id 0
        // exists in the list.
        if (dataset?.person?.race_type_id != null) {
            requireView().findViewById<Spinner>(R.id.raceSpinner).setSelection(
                raceTypeList.indexOfFirst {
                    dataset?.person?.race_type_id == it.id
                }.plus(1)
            )
        } else {
            requireView().findViewById<Spinner>(R.id.raceSpinner).setSelection(0)
        }
        //Set country
        val countryList = DataManager.countryList.toMutableList()
        // When this selection changes, the country listener copies the chosen Country into
        // staffInstance. That is how a loaded country counts as valid in formValid.
        if (dataset?.person?.country_of_birth_id != null) {
            requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(
                countryList.indexOfFirst {
                    dataset?.person?.country_of_birth_id == it.id
                }.plus(1)
            )
        } else {
            requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(0)
        }
        //Set qualification
        val qualificationTypeList = DataManager.qualificationTypeList.toMutableList()
        // Same lookup as race, but on dataset rather than person, which matches where
        // updateProfile stores qualification_type_id.
        if (dataset?.qualification_type_id != null) {
            requireView().findViewById<Spinner>(R.id.qualificationSpinner).setSelection(
                qualificationTypeList.indexOfFirst {
                    dataset?.qualification_type_id == it.id
                }.plus(1)
            )
        } else {
            requireView().findViewById<Spinner>(R.id.qualificationSpinner).setSelection(0)
        }
    }

    private fun makeEditableControls() {
        requireView().findViewById<EditText>(R.id.tv_first_name).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_preferred_name).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_last_name).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_mobile_number).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_whatsapp_number).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_email_address).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_address).isEnabled = true
        requireView().findViewById<EditText>(R.id.tv_ZipCode).isEnabled = true
    }

    /**
     * Needs formValid to have passed: the country line throws if staffInstance has no country.
     * Every write goes through safe calls, so if dataset or its person or address is null, those
     * writes are skipped and the null is what gets sent.
     */
    private fun updateProfile() {

        //Set person data
        dataset?.person?.first_name =
            requireView().findViewById<EditText>(R.id.tv_first_name).text.toString()
        dataset?.person?.preferred_name =
            requireView().findViewById<EditText>(R.id.tv_preferred_name).text.toString()
        dataset?.person?.last_name =
            requireView().findViewById<EditText>(R.id.tv_last_name).text.toString()
        dataset?.person?.contact_no =
            requireView().findViewById<EditText>(R.id.tv_mobile_number).text.toString()
        dataset?.person?.alternative_number =
            requireView().findViewById<EditText>(R.id.tv_whatsapp_number).text.toString()
        dataset?.person?.email =
            requireView().findViewById<EditText>(R.id.tv_email_address).text.toString()
        dataset?.person?.person_address?.address =
            requireView().findViewById<EditText>(R.id.tv_address).text.toString()
        // city_id is the selected City's own id. The placeholder gives 0.
        dataset?.person?.person_address?.city_id =
            (requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as City).id
        // The ZIP code is copied as typed. formValid does not check it, so empty text is sent as
        // an empty string.
        dataset?.person?.person_address?.zip_code =
            requireView().findViewById<EditText>(R.id.tv_ZipCode).text.toString()
        // region_id is likewise the selected Province's id, with 0 for the placeholder.
        dataset?.person?.person_address?.region_id =
            (requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as Province).id
        // province_id always equals region_id here. For example, choosing the Province with id 3
        // sets both to 3. The 0 fallback applies only when person_address is null, because
        // region_id is then skipped too.
        dataset?.person?.person_address?.province_id =
            dataset?.person?.person_address?.region_id ?: 0


        // The country comes from DataManager.staffInstance, which the country spinner listener
        // sets. formValid has already rejected the placeholder.
        dataset?.person?.country_of_birth_id = DataManager.staffInstance.country_of_birth?.id ?: throw NullPointerException()

        // The race has no check in formValid, so the placeholder can be saved as 0.
        dataset?.person?.race_type_id =
            (requireView().findViewById<Spinner>(R.id.raceSpinner).selectedItem as RaceType).id ?: 0
        // Empty or non-numeric salary text gives null.
        dataset?.current_salary =
            requireView().findViewById<EditText>(R.id.txtSalary).text.toString().toIntOrNull()
        dataset?.government_document_id =
            requireView().findViewById<EditText>(R.id.tv_id_number).text.toString()
        // This value from the dob view is the one sent.
        dataset?.person?.date_of_birth = requireView().findViewById<TextView>(R.id.dob).text.toString()

        // The placeholder also passes validation here and saves its id of 0.
        dataset?.qualification_type_id =
            (requireView().findViewById<Spinner>(R.id.qualificationSpinner).selectedItem as QualificationType).id

        // These four lines keep any value already loaded and replace only nulls, so the update
        // sends an empty string or 0 instead of null for these fields.
        dataset?.government_document_type = dataset?.government_document_type ?: ""

        dataset?.upfront_fee = dataset?.upfront_fee ?: 0

        dataset?.total_fee = dataset?.total_fee ?: 0

        dataset?.police_clearance_status = dataset?.police_clearance_status ?: 0

        // The id is read again rather than taken from the fetch, so it follows
        // DataManager.schoolInstance as it is at save time.
        val franchiseeId = DataManager.schoolInstance.franchisee_id ?: throw NullPointerException()
        val fromActivityLoader = activity?.showloader()
        // The success dialog is shown once updateFranchiseeProfile returns. That happens after
        // either of its callbacks, since the method reports no result. Unlike the fetch, this path
        // does not check that the view still exists before showing the dialog.
        thread {
            updateFranchiseeProfile(franchiseeId)
            activity?.runOnUiThread {
                showSuccessDialog()
                fromActivityLoader?.dismiss()
            }
        }
    }

    /** Blocking form of schoolService.fetchFranchiseeProfile, for a worker thread. */
    private fun getFranchiseeProfile(id: Int): Franchisee? {
        // The callback lambda fills profile, and it is read only after await. The error path
        // counts down without setting it, so a failure returns null.
        var profile: Franchisee? = null
        // A count of one means whichever callback fires first releases await. A second countDown
        // would have no effect.
        val done = CountDownLatch(1)
        DataManager.schoolService.fetchFranchiseeProfile(id, callback = { profile = it; done.countDown() },
            errorCallback = { showToastMessage(it); done.countDown() })
        done.await()
        return profile
    }

    /** Blocking form of schoolService.updateFranchiseeProfileData: sends dataset. */
    private fun updateFranchiseeProfile(id: Int) {
        // Blocks the calling worker thread until one of the two callbacks counts down. Only the
        // error path shows a message, through showToastMessage.
        val done = CountDownLatch(1)
        DataManager.schoolService.updateFranchiseeProfileData(id, dataset, callback = { done.countDown() },
            errorCallback = { showToastMessage(it); done.countDown() })
        done.await()
    }

    /**
     * Builds a dialog without a title that cannot be cancelled, so Close is the only way out.
     * Close also goes back from this fragment.
     */
    fun showSuccessDialog() {
        val layoutInflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.profile_updated_success_message, null)


        val alertDialog = Dialog(requireActivity())
        val btnClosebtn = view.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)
        btnClosebtn.setOnClickListener {
            alertDialog.dismiss()
            activity?.onBackPressed()
        }
        // The window attributes are set to MATCH_PARENT in both directions. setLayout runs after
        // that, so the final height is WRAP_CONTENT and the width stays full.
        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.window?.attributes = lp
        alertDialog.window?.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        alertDialog.show()
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one toast and
     * returning false. The result is true only if the final email pattern check through validate
     * passes.
     */
    private fun formValid(): Boolean {



        // Length is taken before any trim, so a name made only of spaces passes this check.
        if (requireView().findViewById<EditText>(R.id.tv_first_name).text.toString().length == 0) {
            Toast.makeText(
                requireActivity(),
                "Please enter your First Name",
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<EditText>(R.id.tv_last_name).text.toString().length == 0) {
            Toast.makeText(
                requireActivity(),
                "Please enter your Last Name",
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        if (requireView().findViewById<EditText>(R.id.tv_email_address).text.toString().length == 0) {
            Toast.makeText(
                requireActivity(),
                "You must enter an email address",
                Toast.LENGTH_SHORT
            )
                .show()
            return false
        }

        //Verify Mobile Number
        if (requireView().findViewById<EditText>(R.id.tv_mobile_number).text.toString()
                .trim()
                .toString().length < 10 || requireView().findViewById<EditText>(R.id.tv_mobile_number).text.toString()
                .trim().toString().length == 0
        ) {
            Toast.makeText(
                requireActivity(),
                "You must enter a valid cell Number",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        //DATE OF BIRTH
        if (requireView().findViewById<TextView>(R.id.dob).text.toString().length == 0) {

            Toast.makeText(
                requireActivity(),
                "Please enter your Date of Birth",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        else {

            val calendar: Calendar = Calendar.getInstance()

            val dob: String = requireView().findViewById<TextView>(R.id.dob).text.toString()
            // The dob text here is whatever binddata showed or the date picker wrote. toDate must
            // parse that format for this age check to work.
            val selectedDate: Calendar = dob.toDate()
            selectedDate.add(Calendar.YEAR, 21)

            // The 21st birthday must be today or earlier, so month and day count as well as the year.
            if (selectedDate.after(calendar)) {

                Toast.makeText(
                    requireActivity(),
                    "You must be older than 21 to register as an ECD Owner",
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
        }

        // The ID number is checked only for being empty. Its format is not checked.
        if (requireView().findViewById<EditText>(R.id.tv_id_number).text.toString().length == 0) {

            Toast.makeText(
                requireActivity(),
                "You must enter a valid ID number",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }



        if (requireView().findViewById<EditText>(R.id.tv_address).text.toString().length == 0) {

            Toast.makeText(
                requireActivity(),
                "You must enter a valid Address",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        // This checks the city spinner's current selection, which updateProfile copies once
        // validation passes. The placeholder has id 0.
        if ((requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as City).id == 0) {

            Toast.makeText(
                requireActivity(),
                "You must enter a valid City",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // As with city, this checks the province spinner's selection.
        if ((requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as Province).id == 0) {

            Toast.makeText(
                requireActivity(),
                "You must enter a valid Province",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // The country that updateProfile saves; the spinner's placeholder leaves it null.
        if (DataManager.staffInstance.country_of_birth == null) {

            Toast.makeText(
                requireActivity(),
                "You must enter a valid Country of Birth",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // Empty email text was already rejected above, so this check only decides whether the text
        // matches the Android EMAIL_ADDRESS pattern.
        return requireView().findViewById<EditText>(R.id.tv_email_address).validate("Enter a valid email address.") {
            android.util.Patterns.EMAIL_ADDRESS.matcher(it).matches()
        }
    }
}
