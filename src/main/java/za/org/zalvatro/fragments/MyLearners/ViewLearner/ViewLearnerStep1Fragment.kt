/*
 * Drives the learner search screen. It fills the age group and class spinners from DataManager's
 * lists, each with a placeholder at position 0, and wires the back, search and view-all buttons. A
 * click resets the shared Learner instance; a search then reads the spinners and keyword and
 * builds a breadcrumb label. The repository search runs on a background thread, and
 * LearnersFoundCallback receives the result. The spinners get their adapters in onViewCreated, and
 * findLearners depends on them being there before any click.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner

class ViewLearnerStep1Fragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.view_learner_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts each visit to this screen with an empty shared result list.
        DataManager.learnerSearchResults = arrayListOf()
        this.fetchAgeGroups()
        this.fetchClasses()
        requireView().findViewById<Button>(R.id.btnSearch).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAll).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Runs for every button, back included, before the id is checked.
        DataManager.resetInstance(Learner::class.java)
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.meerkat.R.id.btnSearch -> this.findLearners()
            za.org.zalvatro.meerkat.R.id.btnViewAll -> {
                // Position 0 is the placeholder added in fetchAgeGroups and fetchClasses. Its id
                // is null, and the keyword is cleared, so the search runs without any filter.
                requireView().findViewById<EditText>(R.id.txtKeyword).setText("")
                requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).setSelection(0)
                requireView().findViewById<Spinner>(R.id.spinner_lookup_class).setSelection(0)
                this.findLearners()
            }
        }
    }

    /**
     * Builds the crumbs label from whichever spinners hold an entry with a non-null id; the
     * keyword never enters the label.
     */
    private fun findLearners() {

        var ageGroupInfo =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).selectedItem as AgeGroupInfo

        var classInfo =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_class).selectedItem as ClassInfo

        val keyword = requireView().findViewById<EditText>(R.id.txtKeyword).text.toString()

        var general = StringBuilder()

        if (ageGroupInfo.id != null) {
            // With age group "Toddlers" and class "Room A", the label becomes "Toddlers: Room A";
            // with only the class chosen, it is "Room A".
            general.append(if (general.toString().isEmpty()) ageGroupInfo.label else ": ${ageGroupInfo.label}")
        }

        if (classInfo.id != null) {
            general.append(if (general.toString().isEmpty()) classInfo.name else ": ${classInfo.name}")
        }

        ///We only have view all if there are no filter criteria
        if (keyword.isEmpty() && general.toString().isEmpty()) {
            // A keyword with no spinner filter leaves the label empty instead.
            general.append("VIEW ALL LEARNERS")
        }

        // Null ids pass through unchanged to the repository search.
        this.fetchLearners(keyword, ageGroupInfo.id, classInfo.id, general.toString())
    }

    private fun fetchAgeGroups() {

        // toMutableList gives a separate list, so inserting the placeholder leaves
        // DataManager.ageGroupInfoList unchanged.
        var ageGroups = DataManager.ageGroupInfoList.toMutableList()
        var noSelection = AgeGroupInfo()

        noSelection.label =
            resources.getString(R.string.i_want_to_look_up_an_age_group) // NO AGE GROUP SELECTED

        ageGroups.add(0, noSelection)

        val ageGroupAdapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, ageGroups)

        ageGroupAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).setAdapter(ageGroupAdapter)

        // Preselects the entry whose id matches the learner currently held in
        // DataManager.learnerInstance; the false argument turns off the selection animation.
        if (DataManager.learnerInstance.age_group_info != null) {
            var match_ageGroupInfo = ageGroups.firstOrNull { p -> p.id == DataManager.learnerInstance.age_group_info?.id }
            var ageGroupIndex = ageGroups.indexOf(match_ageGroupInfo)
            requireView().findViewById<Spinner>(R.id.spinner_lookup_age_group).setSelection(ageGroupIndex, false)
        }
    }

    private fun fetchClasses() {
        // Mirrors fetchAgeGroups for classes: a copied list, a placeholder at position 0, then
        // preselection from the learner's class_info.
        var ClassesList = DataManager.classInfoList.toMutableList()
        var noSelection = ClassInfo()

        noSelection.name = resources.getString(R.string.i_want_to_look_up_a_class) // NO GROUP LABEL
        ClassesList.add(0, noSelection)

        val classAdapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, ClassesList)

        classAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_class).setAdapter(classAdapter)

        if (DataManager.learnerInstance.class_info != null) {
            var match_classInfo = ClassesList.firstOrNull { p -> p.id == DataManager.learnerInstance.class_info?.id }
            var classIndex = ClassesList.indexOf(match_classInfo)
            requireView().findViewById<Spinner>(R.id.spinner_lookup_class).setSelection(classIndex, false)
        }
    }

    private fun fetchLearners(term: String, ageGroupId: Int?, classId: String?, crumbs: String) {
        // Read on the calling thread before the background work starts; a null school id throws
        // here.
        val schoolId = DataManager.schoolInstance.id!!

        val progressDialog = activity?.showloader()
        // The repository call runs on a new thread. The dialog is dismissed from that thread once
        // findLearners returns, and results arrive through LearnersFoundCallback along with the
        // crumbs label.
        thread {
            val fetchLearnerRepository = DataFacade(activity).learnerRepository
            fetchLearnerRepository.findLearners(
                schoolId,
                term,
                ageGroupId,
                classId,
                LearnersFoundCallback(this, crumbs)
            )
            progressDialog?.dismiss()
        }
    }
}
