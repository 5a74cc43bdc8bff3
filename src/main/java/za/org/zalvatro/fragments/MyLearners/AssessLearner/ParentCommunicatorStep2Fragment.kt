/*
 * Collects a communication date, a theme, a type choice and either a class or a name keyword, then
 * searches the current school's learners and opens a learner list built from those values. When
 * the view is created, the date field is set to today and the class spinner is filled, with a
 * placeholder row at the top, before any click handlers are attached. Tapping Next runs formValid
 * and only then findLearners, which passes the selected class and the keyword on to fetchLearners.
 * fetchLearners queries on a worker thread and stores the filtered, sorted learners in
 * DataManager's shared search results. It then either shows a toast or loads LearnersListFragment
 * through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.Calendar
import java.util.Locale

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.datepicker
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.ClassInfo

class ParentCommunicatorStep2Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.parent_comms_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        fetchClasses()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtDateOfCommunication).setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when(p0?.id) {
            R.id.txtDateOfCommunication -> {
                val textView = requireView().findViewById<TextView>(R.id.txtDateOfCommunication)
                // The picker's maximum date is set to the current moment, so no date after today
                // can be chosen.
                val datePickerDialog : DatePickerDialog = datepicker(textView, this.activity!!)
                val today :Calendar = Calendar.getInstance()
                val datePicker = datePickerDialog.datePicker
                datePicker.maxDate = today.timeInMillis
                datePickerDialog.show()
            }
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnNext -> {
                if (formValid())
                    findLearners()
            }
        }
    }

    private fun databind() {
        requireView().findViewById<TextView>(R.id.txtDateOfCommunication).text =
            Utils.today()
    }

    /**
     * Position 0 is the placeholder row added by fetchClasses. Leaving the class unchosen is
     * therefore accepted only when a keyword is typed: placeholder plus an empty keyword shows a
     * toast and returns false. The theme is required in every case.
     */
    private fun formValid(): Boolean {
        when(requireView().findViewById<Spinner>(R.id.spinner_lookup_class).selectedItemPosition) {
            0 ->  {
                if (requireView().findViewById<EditText>(R.id.txtKeyword).text.toString().isEmpty()) {
                    Toast.makeText(activity, "Please select at least a class or learner", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }

        if (requireView().findViewById<EditText>(R.id.txtTheme).text.toString().isEmpty()) {
            Toast.makeText(activity, "Please enter a Theme", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun findLearners(){
        // The cast holds because every adapter item is a ClassInfo, the placeholder included. The
        // age group is always passed as null, so that filter criterion is skipped.
        val selectedClassObject = requireView().findViewById<Spinner>(R.id.spinner_lookup_class).selectedItem as ClassInfo

        fetchLearners(
            requireView().findViewById<EditText>(R.id.txtKeyword).text.toString(),
            null,
            selectedClassObject.id
        )
    }

    private fun fetchClasses() {
        // A mutable copy is needed so the placeholder can be inserted at index 0 ahead of the real
        // classes, which keeps the spinner's default selection on it.
        val list = DataManager.Factory.getClassInfoList().toMutableList()
        val phaseFilter = ClassInfo()
        phaseFilter.name = this.resources.getString(R.string.i_want_to_look_up_a_class)
        list.add(0, phaseFilter)

        val adapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, list)
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_class).setAdapter(adapter)

    }

    private fun fetchLearners(searchText: String?, ageGroupId: Int?, classId: String?) {

        // The !! throws if the school instance has no id, and this happens before the loader is
        // shown.
        val schoolId: Int = DataManager.Factory.getSchoolInstance().id!!
        val progressDialog = activity?.showloader()

        thread {
            val dm = DataFacade(activity)
            // The search results live in DataManager, a shared store, so each search replaces the
            // results left by the previous one.
            dm.learnerRepository.findLearners(schoolId, searchText, ageGroupId, classId) { learnersList ->
                // Only current learners; each criterion applies only when it was given
                DataManager.Factory.setLearnerSearchResults(learnersList
                    .filter { it.is_temporary == false.toInt() && it.is_active == true.toInt() && it.is_graduated == false.toInt() && it.is_dormant == false.toInt() && (searchText == null || "${it.first_name} ${it.last_name}".lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) && (ageGroupId == null || it.age_group_id == ageGroupId) && (classId == null || it.class_id == classId) }
                    .sortedBy { it.first_name!!.lowercase(Locale.getDefault()) }
                )

                // The list is read back from the shared store that was just set. Because this runs
                // on the worker thread, the toast is posted through runOnUiThread.
                if (DataManager.Factory.getLearnerSearchResults().isEmpty())
                    activity?.runOnUiThread { Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show() }
                else {
                    val checkedId: Int = requireView().findViewById<RadioGroup>(R.id.rdType).checkedRadioButtonId
                    val typeLabel = requireView().findViewById<RadioGroup>(R.id.rdType).findViewById<RadioButton>(checkedId).text.toString()
                    val fragment = LearnersListFragment()
                    val args = Bundle()
                    // The assessment_area argument is attached only when the checked radio
                    // button's label is exactly "Class". For any other label the argument is left
                    // out.
                    if (typeLabel == "Class")
                        args.putParcelable("assessment_area", AssessmentArea(0, "Parent Communicator", 1, "Learner Assessment Template"))
                    args.putBoolean("read_only", false)
                    // read_only is always false and age_group_id always 0 here. The date and theme
                    // are passed as the text currently shown in their fields.
                    args.putInt("age_group_id", 0)
                    args.putString("run_date", requireView().findViewById<TextView>(R.id.txtDateOfCommunication).text.toString())
                    args.putString("theme", requireView().findViewById<EditText>(R.id.txtTheme).text.toString())
                    fragment.setArguments(args)
                    val homeScreen = HomeScreen.getHomeScreen()
                    homeScreen?.loadPage(fragment, "Assessment")
                }
            }
            // The loader is dismissed on the worker thread after findLearners returns, whichever
            // branch the callback took.
            progressDialog?.dismiss()
        }
    }
}
