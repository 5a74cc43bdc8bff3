/*
 * Shows and edits the general information of the school held in
 * DataManager.Factory.schoolInstance. When the view is created, it starts two background tasks,
 * one for the school details and one for the learner counts, each with its own loader, and wires
 * up the back, save and date-field clicks. bind copies the shared school object into text fields,
 * radio pairs and the province and city spinners. Saving writes the form back into that same
 * shared object, fills in defaults for nulls and ids, and starts a background update task.
 * showSuccessDialog shows the confirmation afterwards.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toBoolean
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.School

class GeneralInfoFragment : Fragment(), View.OnClickListener {

    private var ageGroupCountInfo: AgeGroupCount = AgeGroupCount()
    /**
     * Starts as a fresh School, but bindAndUpdate points it at the shared
     * DataManager.Factory.schoolInstance object, so edits made through it change the shared
     * instance directly.
     */
    private var schoolUpdateInstance: School = School()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_school_profile_general_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two fetches run on separate threads, each with its own loader, so nothing here
        // decides which one finishes first. Both need schoolInstance.id to be non-null before the
        // view is created.
        fetchSchoolsById()

        fetchLearnerCountDetail()

        requireView().findViewById<EditText>(R.id.tvCommencementDate).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.tvGrowCommencementDate).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSave).setOnClickListener(this)
    }


    //  View.OnClickListener
    override fun onClick(v: View?) {
        // Routes each click by view id: back delegates to the activity, save collects and submits
        // the form, and each date field opens a date picker bound to that same EditText.
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.meerkat.R.id.btnSave -> bindAndUpdate()
            za.org.zalvatro.meerkat.R.id.tvCommencementDate -> requireView().findViewById<EditText>(R.id.tvCommencementDate)
                .datepicker(activity!!).show()
            za.org.zalvatro.meerkat.R.id.tvGrowCommencementDate -> requireView().findViewById<EditText>(R.id.tvGrowCommencementDate)
                .datepicker(activity!!).show()
        }
    }

    /**
     * Builds the province spinner from the cached list, with a placeholder row of id 0 placed in
     * front so that index 0 always means no choice.
     */
    private fun fetchProvinces() {
        val provinceList = DataManager.Factory.provinceList.toMutableList()
        provinceList.add(0, Province(0, "Select Province"))
        val arrayAdapter =
            ArrayAdapter(activity!!, R.layout.custom_spinner_item_province, provinceList)
        arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_province)
        requireView().findViewById<Spinner>(R.id.provinceSpinner).adapter = arrayAdapter

        // A null region_id falls to 0, which takes the else branch and selects the placeholder.
        val region_id = DataManager.Factory.schoolInstance.region_id ?: 0
        if (region_id > 0) {
            // The index is searched after the placeholder was inserted, so it matches adapter
            // positions; for example, a province at list index 2 is selected at position 3.
            requireView().findViewById<Spinner>(R.id.provinceSpinner)
                .setSelection(provinceList.indexOfFirst { it.id == DataManager.Factory.schoolInstance.region_id })
        } else {
            requireView().findViewById<Spinner>(R.id.provinceSpinner).setSelection(0)
        }
    }

    /**
     * Mirrors fetchProvinces for cities: placeholder of id 0 at position 0, then reselects the
     * school's stored city_id, or the placeholder when it is null or not positive.
     */
    private fun fetchCities() {
        val cityList = DataManager.Factory.cityList.toMutableList()
        cityList.add(0, City(0, "Select City"))
        val arrayAdapter =
            ArrayAdapter(activity!!, R.layout.custom_spinner_item_city, cityList)
        arrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_city)
        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = arrayAdapter

        val city_id = DataManager.Factory.schoolInstance.city_id ?: 0
        if (city_id > 0) {
            requireView().findViewById<Spinner>(R.id.citySpinner)
                .setSelection(cityList.indexOfFirst { it.id == DataManager.Factory.schoolInstance.city_id })
        } else {
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(0)
        }
    }


    //GENERAL INFO
    private fun fetchLearnerCountDetail() {
        // The !! throws if the shared school has no id yet, so this must only run once
        // schoolInstance has been populated.
        val school_code = DataManager.Factory.schoolInstance.id!!
        val loader = activity?.showloader()
        // The task built by fetchLearnerCountDetailTask runs on a new plain thread, and the loader
        // is handed to it.
        thread(
            block = fetchLearnerCountDetailTask(this, school_code, loader)
        )
    }

    /**
     * Same pattern as fetchLearnerCountDetail: reads the id with !!, shows a loader and runs
     * fetchSchoolsByIdTask on a new thread.
     */
    private fun fetchSchoolsById() {
        val school_code = DataManager.Factory.schoolInstance.id!!
        val loader = activity?.showloader()
        thread(
            block = fetchSchoolsByIdTask(this, school_code, loader)
        )
    }

    //MARK: UPDATE UI
    fun bind() {
        //update view
        requireView().findViewById<TextView>(R.id.tv_schoolname).text =
            DataManager.Factory.schoolInstance.name ?: ""

        // An id that renders as the literal text "NULL" is shown as an empty field, so the
        // placeholder text never appears in the form.
        requireView().findViewById<EditText>(R.id.txtIDCode).setText(
            when ((toSafeString(DataManager.Factory.schoolInstance.id) ?: "") == "NULL") {
                true -> ""
                else -> toSafeString(DataManager.Factory.schoolInstance.id) ?: ""
            }
        )
        requireView().findViewById<EditText>(R.id.txtECDCode).setText(
            when ((toSafeString(DataManager.Factory.schoolInstance.ecd_code) ?: "") == "NULL") {
                true -> ""
                else -> toSafeString(DataManager.Factory.schoolInstance.ecd_code) ?: ""
            }
        )
        requireView().findViewById<EditText>(R.id.txtSchoolName)
            .setText(DataManager.Factory.schoolInstance.name ?: "")
        requireView().findViewById<EditText>(R.id.address)
            .setText((DataManager.Factory.schoolInstance.schoolAddress ?: (toSafeString(""))).toString())
        // Stored dates go through Utils.formatAppDate before display; bindAndUpdate reverses this
        // with Utils.formatSysDate when saving.
        requireView().findViewById<EditText>(R.id.tvCommencementDate)
            .setText(
                Utils.formatAppDate(
                    DataManager.Factory.schoolInstance.school_commencement_date
                        ?: (toSafeString(""))
                ).toString()
            )
        requireView().findViewById<EditText>(R.id.tvGrowCommencementDate)
            .setText(
                Utils.formatAppDate(
                    DataManager.Factory.schoolInstance.ecd_start_date
                        ?: (toSafeString(""))
                ).toString()
            )
        requireView().findViewById<EditText>(R.id.tv_status)
            .setText(toSafeString(DataManager.Factory.schoolInstance.school_status) ?: "")

        requireView().findViewById<EditText>(R.id.txtTotalCapacity)
            .setText(toSafeString(DataManager.Factory.schoolInstance.capacity).toString())


        // Shows male and female percentages as "male/female"; for example, entries of 40 and 60
        // give "40/60", and a missing list or gender gives 0 for that side, such as "0/0".
        requireView().findViewById<EditText>(R.id.tvTotalLearnersByGender)
            .setText(
                (DataManager.Factory.schoolInstance.learnerBYGender?.find {
                    it.gender == "Male"
                }?.gender_percent ?: 0).toString() + "/" +
                        (DataManager.Factory.schoolInstance.learnerBYGender?.find {
                            it.gender == "Female"
                        }?.gender_percent ?: 0).toString()
            )
        requireView().findViewById<EditText>(R.id.txtTotalClassrooms)
            .setText(toSafeString(DataManager.Factory.schoolInstance?.number_of_classrooms).toString())
        requireView().findViewById<EditText>(R.id.txtBusMentorName)
            .setText((DataManager.Factory.schoolInstance.business_mentor_name ?: toSafeString("")).toString())

        requireView().findViewById<EditText>(R.id.txtBusMentorPhone)
            .setText(
                (DataManager.Factory.schoolInstance.business_mentor_phone_number
                    ?: (toSafeString(""))).toString()
            )

        requireView().findViewById<EditText>(R.id.txtBusMentorEmail)
            .setText(
                (DataManager.Factory.schoolInstance.business_mentor_email
                    ?: (toSafeString(""))).toString()
            )

        requireView().findViewById<EditText>(R.id.txtEduMentorName)
            .setText(
                (DataManager.Factory.schoolInstance.education_mentor_name
                    ?: (toSafeString(""))).toString()
            )

        requireView().findViewById<EditText>(R.id.txtEduMentorPhone)
            .setText(
                (DataManager.Factory.schoolInstance.education_mentor_phone_number
                    ?: (toSafeString(""))).toString()
            )

        requireView().findViewById<EditText>(R.id.txtEduMentorEmail)
            .setText(
                (DataManager.Factory.schoolInstance.education_mentor_email
                    ?: (toSafeString(""))).toString()
            )

        // Each on/off pair is set from the same flag with opposite values, so exactly one button
        // of the pair is checked; a null flag checks the off button.
        requireView().findViewById<RadioGroup>(R.id.rd_lattendance)
            .findViewById<RadioButton>(R.id.rd_lattendance_on).isChecked =
            DataManager.Factory.schoolInstance.is_learner_attendance?.toBoolean() ?: false


        requireView().findViewById<RadioGroup>(R.id.rd_lattendance)
            .findViewById<RadioButton>(R.id.rd_lattendance_off).isChecked =
            !(DataManager.Factory.schoolInstance.is_learner_attendance?.toBoolean() ?: false)

        //IS_LEARNER_PAYMENT
        requireView().findViewById<RadioGroup>(R.id.rd_lpayment)
            .findViewById<RadioButton>(R.id.rd_lpayment_on).isChecked =
            DataManager.Factory.schoolInstance.is_learner_payment?.toBoolean() ?: false


        requireView().findViewById<RadioGroup>(R.id.rd_lpayment)
            .findViewById<RadioButton>(R.id.rd_lpayment_off).isChecked =
            !(DataManager.Factory.schoolInstance.is_learner_payment?.toBoolean() ?: false)


        //IS_LEARNER_ASSESSMENT
        requireView().findViewById<RadioGroup>(R.id.rd_lassessment)
            .findViewById<RadioButton>(R.id.rd_lassessment_on).isChecked =
            DataManager.Factory.schoolInstance.is_learner_assessment?.toBoolean() ?: false


        requireView().findViewById<RadioGroup>(R.id.rd_lassessment)
            .findViewById<RadioButton>(R.id.rd_lassessment_off).isChecked =
            !(DataManager.Factory.schoolInstance.is_learner_assessment?.toBoolean() ?: false)

        //IS_CAREGIVER_ACCESS
        requireView().findViewById<RadioGroup>(R.id.rd_caccess)
            .findViewById<RadioButton>(R.id.rd_caccess_on).isChecked =
            DataManager.Factory.schoolInstance.is_caregiver_access?.toBoolean() ?: false


        requireView().findViewById<RadioGroup>(R.id.rd_caccess)
            .findViewById<RadioButton>(R.id.rd_caccess_off).isChecked =
            !(DataManager.Factory.schoolInstance.is_caregiver_access?.toBoolean() ?: false)

        // Spinners are filled last, and each reselects its row from the current schoolInstance
        // ids.
        fetchCities()
        fetchProvinces()
    }


    //MARK: UPDATE SCHOOL PROFILE
    private fun bindAndUpdate() {
        // Plain reference assignment, so every field set below lands on the shared
        // DataManager.Factory.schoolInstance that other code reads.
        schoolUpdateInstance = DataManager.Factory.schoolInstance
        with(schoolUpdateInstance) {
            name = requireView().findViewById<EditText>(R.id.txtSchoolName).text.toString()
            schoolAddress = requireView().findViewById<EditText>(R.id.address).text.toString()

            // Blank or non-numeric text becomes null rather than throwing.
            capacity =
                requireView().findViewById<EditText>(R.id.txtTotalCapacity).text.toString().toIntOrNull()
            // The "Select City" row that fetchCities inserts has id 0, so choosing it stores null.
            city_id = (requireView().findViewById<Spinner>(R.id.citySpinner).selectedItem as City).id
                .let {
                    when (it) {
                        0 -> null
                        else -> it
                    }
                }

            // The "Select Province" row that fetchProvinces inserts has id 0; it becomes null here
            // and is changed again below.
            region_id =
                (requireView().findViewById<Spinner>(R.id.provinceSpinner).selectedItem as Province).id
                    .let {
                        when (it) {
                            0 -> null
                            else -> it
                        }
                    }

            // Fields the form does not edit keep their stored value, and only null is replaced
            // with a default before sending.
            contract_end_date = contract_end_date ?: ""
            school_commencement_date = Utils.formatSysDate(
                requireView().findViewById<EditText>(R.id.tvCommencementDate).text.toString()
            )
            // Dates are read back as shown and converted to the stored format with
            // Utils.formatSysDate.
            ecd_start_date = Utils.formatSysDate(
                requireView().findViewById<EditText>(R.id.tvGrowCommencementDate).text.toString()
            )
            operating_days = operating_days ?: ""
            // Completes the placeholder handling: choosing "Select Province" gives null above and
            // 0 here, so region_id is never null after saving.
            region_id = region_id ?: 0
            // A missing grow_id is sent as the text "NULL", the same marker bind turns into an
            // empty field.
            grow_id = grow_id ?: "NULL"
            // Classroom count is stored as the raw text, without numeric parsing, unlike capacity.
            number_of_classrooms =
                requireView().findViewById<EditText>(R.id.txtTotalClassrooms).text.toString()
            // A flag is 1 only when the "on" button is checked; if neither button is checked,
            // checkedRadioButtonId does not match, so the flag becomes 0.
            is_learner_attendance =
                toInt(
                    requireView().findViewById<RadioGroup>(R.id.rd_lattendance)
                        .checkedRadioButtonId == R.id.rd_lattendance_on
                )

            is_learner_payment =
                toInt(
                    requireView().findViewById<RadioGroup>(R.id.rd_lpayment)
                        .checkedRadioButtonId == R.id.rd_lpayment_on
                )

            is_learner_assessment =
                toInt(
                    requireView().findViewById<RadioGroup>(R.id.rd_lassessment)
                        .checkedRadioButtonId == R.id.rd_lassessment_on
                )

            is_caregiver_access =
                toInt(
                    requireView().findViewById<RadioGroup>(R.id.rd_caccess)
                        .checkedRadioButtonId == R.id.rd_caccess_on
                )

            // Runs inside the with block but reads the id from DataManager.Factory.schoolInstance,
            // which is the same object just edited.
            updateSchoolProfile()
        }
    }

    /**
     * Starts updateSchoolProfileTask on a new thread with a loader; the !! on the id means a
     * school without an id throws here instead of being submitted.
     */
    private fun updateSchoolProfile() {
        val school_code = DataManager.Factory.schoolInstance.id!!
        val loader = activity?.showloader()
        thread(
            block = updateSchoolProfileTask(this, school_code, loader)
        )
    }


    /**
     * Builds a titleless, non-cancelable confirmation dialog, so back presses and outside touches
     * do not close it; the close button gets its listener from successDialogListener.
     */
    fun showSuccessDialog() {
        // The cast fails if the fragment has no activity, because a null result cannot be cast to
        // LayoutInflater.
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val successView = inflater.inflate(R.layout.success_message, null)
        val dialog = Dialog(activity!!)
        val btnOk = successView.findViewById<Button>(za.org.zalvatro.meerkat.R.id.btnClose)

        successView.findViewById<TextView>(R.id.tvMessage).text =
            "General Information details has been updated successfully"
        btnOk.setOnClickListener(successDialogListener(dialog))
        // Attributes are copied from the dialog window and widened to MATCH_PARENT, then setLayout
        // below resets the height to WRAP_CONTENT, leaving a full-width dialog sized to its
        // content.
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window?.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(successView)
        dialog.setCancelable(false)
        dialog.window?.attributes = params
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

}
