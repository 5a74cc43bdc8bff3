/*
 * Puts the school name and menu labels on the home page and routes each tap through
 * HomeScreen.loadPage. Single-page entries load their fragment at once. Entries with several
 * targets open a list dialog through choose, and the tapped index picks the page. Two entries load
 * data on a background thread first: Assess Learners runs FetchAssessmentProgressLambda for a
 * chosen age group, and Update Age Group fills DataManager's learner search results. The staff
 * entry seeds DataManager.staffSearchResults with a Staff built from CurrentUser before it opens
 * the archive page.
 */
package za.org.zalvatro.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.ChecklistType
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.ASSESSMENT_MENU
import za.org.zalvatro.common.FEE_MENU
import za.org.zalvatro.common.LEARNER_MENU
import za.org.zalvatro.common.MY_TOOLS_MENU
import za.org.zalvatro.common.SCHOOL_MENU
import za.org.zalvatro.common.STAFF_MENU
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.fragments.MyCommunications.MyToolsFragment
import za.org.zalvatro.fragments.MyCommunications.NestRegistrationFragment
import za.org.zalvatro.fragments.MyLearners.AssessLearner.FetchAssessmentProgressLambda
import za.org.zalvatro.fragments.MyLearners.AssessLearner.ParentCommunicatorStep2Fragment
import za.org.zalvatro.fragments.MyLearners.RecordFees.RecordFeesStep1Fragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment
import za.org.zalvatro.fragments.MyProfile.AboutFragment
import za.org.zalvatro.fragments.MyProfile.ChangePasswordFragment
import za.org.zalvatro.fragments.MyProfile.MeFragment
import za.org.zalvatro.fragments.MyProfile.SupportFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.GeneralInfoFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.TemplateSelectFragment
import za.org.zalvatro.fragments.MySchool.SchoolProfile.ViewTemplateResultsStep1Fragment
import za.org.zalvatro.fragments.MySchool.UpdateAgeGroup.MoveAgeGroupStep1Fragment
import za.org.zalvatro.fragments.MyStaff.ViewStaff.SelectStaffArchiveFragment

/**
 * The home page: the school's name and one button per page group and profile page.
 */
class HomeFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it, because the fragment manager adds it to
        // container itself.
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The school comes from DataManager.schoolInstance, which is already cached; this page
        // does not fetch it.
        view.findViewById<TextView>(R.id.tv_schoolname)!!.text = DataManager.schoolInstance.name

        // Setting the labels in code replaces whatever text the layout gives these six buttons.
        view.findViewById<Button>(R.id.btnLearner)!!.text = LEARNER_MENU
        view.findViewById<Button>(R.id.btnFees)!!.text = FEE_MENU
        view.findViewById<Button>(R.id.btnAssessment)!!.text = ASSESSMENT_MENU
        view.findViewById<Button>(R.id.btnStaff)!!.text = STAFF_MENU
        view.findViewById<Button>(R.id.btnSchool)!!.text = SCHOOL_MENU
        view.findViewById<Button>(R.id.btnTools)!!.text = MY_TOOLS_MENU

        // All ten buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        for (id in listOf(
            R.id.btnLearner, R.id.btnFees, R.id.btnAssessment, R.id.btnStaff, R.id.btnSchool,
            R.id.btnTools, R.id.btnMe, R.id.btnChangePassword, R.id.btnAbout, R.id.btnSupport
        )) {
            // The !! makes a button missing from the layout fail here, at view creation.
            view.findViewById<Button>(id)!!.setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            // getHomeScreen() may return null, and then the tap does nothing.
            R.id.btnLearner -> HomeScreen.getHomeScreen()?.loadPage(ViewLearnerStep1Fragment())

            R.id.btnFees -> HomeScreen.getHomeScreen()?.loadPage(RecordFeesStep1Fragment(), "Fees")

            // Index 0 is Assess Learners, and any other index opens Parent Communication. The
            // "Assessment" name used here is the same one QuestionsListFragment passes to
            // popBackStack on Close.
            R.id.btnAssessment -> choose("Assess Learners", "Parent Communication") { which ->
                if (which == 0) pickAssessmentAgeGroup()
                else HomeScreen.getHomeScreen()?.loadPage(ParentCommunicatorStep2Fragment(), "Assessment")
            }

            R.id.btnStaff -> {
                // The signed-in teacher, so that the result page can name them.
                val names = CurrentUser.name.trim().split(" ", limit = 2)
                // The trimmed name is split at its first space, so "A B C" gives first_name "A"
                // and last_name "B C". A one-word name leaves last_name empty, and a blank name
                // gives first_name "".
                DataManager.staffSearchResults = listOf(Staff(id = CurrentUser.role_id, first_name = names[0], last_name = names.getOrElse(1) { "" }))
                val fragment = SelectStaffArchiveFragment()
                // The same CurrentUser.role_id is both the seeded Staff id and the "staff_id"
                // argument.
                fragment.arguments = Bundle().apply { putString("staff_id", CurrentUser.role_id) }
                HomeScreen.getHomeScreen()?.loadPage(fragment)
            }

            // Dialog indexes follow the item order: 0 general info, 1 and 2 the checklists, 3
            // results, 4 age groups.
            R.id.btnSchool -> choose("General Information", "Partial Care Registration Checklist", "ECD Programme Registration Checklist", "Registration Checklist Results", "Update Age Group") { which ->
                when (which) {
                    0 -> HomeScreen.getHomeScreen()?.loadPage(GeneralInfoFragment())
                    1, 2 -> {
                        val fragment = TemplateSelectFragment()
                        // Items 1 and 2 share one fragment. The "checklist" argument carries the
                        // ChecklistType code: PARTIALCARE for item 1 and ECDPROGRAM for item 2.
                        fragment.arguments = Bundle().apply { putInt("checklist", (if (which == 1) ChecklistType.PARTIALCARE else ChecklistType.ECDPROGRAM).apply()) }
                        HomeScreen.getHomeScreen()?.loadPage(fragment)
                    }
                    3 -> HomeScreen.getHomeScreen()?.loadPage(ViewTemplateResultsStep1Fragment())
                    4 -> openUpdateAgeGroup()
                }
            }

            // Index 0 opens My Tools, and any other index opens Nest Registration.
            R.id.btnTools -> choose("My Tools", "Nest Registration") { which ->
                HomeScreen.getHomeScreen()?.loadPage(if (which == 0) MyToolsFragment() else NestRegistrationFragment())
            }

            R.id.btnMe -> HomeScreen.getHomeScreen()?.loadPage(MeFragment())

            R.id.btnChangePassword -> HomeScreen.getHomeScreen()?.loadPage(ChangePasswordFragment())

            R.id.btnAbout -> HomeScreen.getHomeScreen()?.loadPage(AboutFragment())

            R.id.btnSupport -> HomeScreen.getHomeScreen()?.loadPage(SupportFragment())
        }
    }

    /**
     * An entry that leads to several pages lets the teacher pick one.
     */
    private fun choose(vararg items: String, picked: (Int) -> Unit) {
        // Items appear in argument order and picked receives the tapped index. Closing the dialog
        // without a tap never calls picked.
        AlertDialog.Builder(requireContext()).setItems(items) { _, which -> picked(which) }.show()
    }

    /**
     * Assess Learners: the teacher picks an age group, then its assessment progress page opens.
     */
    private fun pickAssessmentAgeGroup() {
        // The list is read once and captured, so the picked index refers to the same list the
        // dialog showed.
        val ageGroups = DataManager.ageGroupInfoList
        // The labels are spread into choose's vararg. With no age groups the dialog has no items
        // and nothing can be picked.
        choose(*ageGroups.map { it.label }.toTypedArray()) { which ->
            val dialog = activity?.showloader()
            // The !! checks run on the UI thread before any thread starts, so a null school id or
            // age group id throws there.
            thread(block = FetchAssessmentProgressLambda(this, DataManager.schoolInstance.id!!, ageGroups[which].id!!, dialog))
        }
    }

    /**
     * Update Age Group lists the school's learners: they are loaded into DataManager first.
     */
    private fun openUpdateAgeGroup() {
        val loader = activity?.showloader()
        thread {
            // findLearners blocks, and its callback stores the list before the next line runs, so
            // the page opens with the learners in place. On failure the stored results become an
            // empty list.
            DataFacade(activity).learnerRepository.findLearners(DataManager.schoolInstance.id!!, null, null, null) {
                DataManager.setLearnerSearchResults(it)
            }
            loader?.dismiss()
            HomeScreen.getHomeScreen()?.loadPage(MoveAgeGroupStep1Fragment())
        }
    }
}
