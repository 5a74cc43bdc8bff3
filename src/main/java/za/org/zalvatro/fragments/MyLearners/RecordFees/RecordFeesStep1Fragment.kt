/*
 * Runs the first step of recording fees. The user picks an age group and types a keyword, and the
 * fragment searches outstanding learners for the current school on a background thread. When the
 * view is created it clears the search results shared through DataManager and fills the age group
 * spinner. A search click builds a breadcrumb label, then filters, sorts and reformats the
 * repository's learners and stores them back in DataManager. If any learners remain, it opens
 * RecordFeesStep2Fragment with the month choice, crumbs and edit mode; otherwise it shows a toast.
 */
package za.org.zalvatro.fragments.MyLearners.RecordFees

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.Fragment
import android.widget.Toast
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.Learner

class RecordFeesStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.record_fees_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Empties the shared results first, so a list from an earlier search is not carried into
        // this step.
        DataManager.Factory.setLearnerSearchResults(ArrayList())
        fetchAgeGroups()
        view.findViewById<Button>(R.id.btnSearch).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Runs before either button is handled, so Back also resets the shared learner instance.
        DataManager.Factory.resetInstance(Learner::class.java)
        when (v?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnSearch -> {
                findLearners()
            }
        }
    }

    private fun findLearners()
    {
        // The prompt row at position 0 is a bare AgeGroupInfo with only its label set, so its id
        // is whatever AgeGroupInfo defaults to.
        val selectedAgeGroup = view!!.findViewById<Spinner>(R.id.spinner_lookup_age_group).selectedItem as AgeGroupInfo
        val keyword = view!!.findViewById<EditText>(R.id.txtKeyword).text.toString()
        val crumbs = StringBuilder()
        // The builder is still empty here, so only the label is appended. An age group labelled
        // "3-4" gives the crumb "3-4".
        if (selectedAgeGroup.id != null) crumbs.append(if (crumbs.toString().isEmpty()) selectedAgeGroup.label else ": ${selectedAgeGroup.label}")
        // The crumb is "RECORD ALL LEARNERS" only when there is neither a keyword nor a group. A
        // keyword on its own leaves the crumbs empty.
        if (keyword.isEmpty() && crumbs.isEmpty()) crumbs.append("RECORD ALL LEARNERS")
        // An empty keyword is passed as "" rather than null, so fetchLearners still applies its
        // name filter, which matches every name.
        fetchLearners(keyword, selectedAgeGroup.id, classId = null, crumbs.toString())
    }

    private fun fetchAgeGroups() {
        val dropdownAgeGroups = DataManager.Factory.getAgeGroupInfoList().toMutableList()
        val header = AgeGroupInfo().apply { label = resources.getString(R.string.i_want_to_look_up_an_age_group)  }
        // Inserts the prompt at index 0, so the spinner opens on it instead of on a real group.
        dropdownAgeGroups.add(0, header)
        val ageGroupAdapter = ArrayAdapter<AgeGroupInfo>(activity!!, R.layout.custom_spinner_item, dropdownAgeGroups)
        ageGroupAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        val ageGroupSpinner = view!!.findViewById<Spinner>(R.id.spinner_lookup_age_group)
        ageGroupSpinner.adapter = ageGroupAdapter
        if (DataManager.Factory.getLearnerInstance().age_group_info != null) {
            // indexOfFirst gives -1 when the stored group is not in the list.
            val index = dropdownAgeGroups.indexOfFirst { ageGroupInfo -> ageGroupInfo.id == DataManager.Factory.getLearnerInstance().age_group_info?.id }
            view!!.findViewById<Spinner>(R.id.spinner_lookup_age_group).setSelection(index, false)
        }
    }

    private fun fetchLearners(term: String? = null, ageGroupId: Int? = null, classId: String? = null, crumbs: String)
    {
        val schoolId = DataManager.Factory.getSchoolInstance().id!!
        val radioButton = view?.findViewById<RadioButton>(R.id.rd_last_month)
        // Defaults to "T" and becomes "L" when the last-month radio is checked. The value goes
        // both to the repository and to step 2.
        var selectMonth = "T"
        if (radioButton!!.isChecked) selectMonth = "L"
        val progressAlert = activity?.showloader()
        thread {
            DataFacade(activity).learnerRepository.findOutstandingLearners(schoolId, term, ageGroupId, classId,selectMonth) {
                var learners = ArrayList<Learner>()
                // Keep permanent learners that match the search criteria
                it.forEach {
                    // Keeps a row only if is_temporary equals false converted by toInt.
                    var includeRow = it.is_temporary == false.toInt()
                    // Matches case-insensitively against "first last", so "ann s" matches "Ann
                    // Smith".
                    if (term != null) includeRow = includeRow && "${it.first_name} ${it.last_name}".toLowerCase().contains(term.toLowerCase())
                    if (ageGroupId != null) includeRow = includeRow && it.age_group_id == ageGroupId
                    // Requires is_active and fee_due to both be 1 unless the search has only a
                    // non-empty keyword. classId is always null when called from findLearners.
                    if (term.isNullOrEmpty() || term == "" || ageGroupId != null || classId != null)
                        includeRow = includeRow && ((it.is_active == 1) && (it.fee_due == 1))
                    if (includeRow) learners.add(it)
                }
                // Sorts by lower-cased first name; a learner with a null first_name makes the !!
                // throw.
                DataManager.Factory.setLearnerSearchResults(learners.sortedBy { it.first_name!!.toLowerCase() })
                // Rewrites the three date fields of each learner returned by
                // getLearnerSearchResults through Utils.formatAppDate.
                DataManager.Factory.getLearnerSearchResults().forEach { learner: Learner ->
                    learner.date_of_birth=Utils.formatAppDate(learner.date_of_birth.toSafeString())
                    learner.enrolled_at=Utils.formatAppDate(learner.enrolled_at.toSafeString())
                    learner.started_on=Utils.formatAppDate(learner.started_on.toSafeString())
                }

                if (DataManager.Factory.getLearnerSearchResults().isEmpty())
                {
                    // The toast is posted to the UI thread because this code runs on the worker
                    // thread.
                    activity?.runOnUiThread { Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show() }
                }
                else
                {
                    val recordFeesStep2Fragment = RecordFeesStep2Fragment()
                    val args = Bundle()
                    args.putString("select_month",selectMonth)
                    args.putString("find_crumbs", crumbs)
                    args.putBoolean("edit_mode", true)
                    recordFeesStep2Fragment.arguments = args
                    HomeScreen.getHomeScreen()?.loadPage(recordFeesStep2Fragment, "Fees")
                }
            }
            // Dismisses the loader on the worker thread once findOutstandingLearners returns.
            progressAlert?.dismiss()
        }
    }
}
