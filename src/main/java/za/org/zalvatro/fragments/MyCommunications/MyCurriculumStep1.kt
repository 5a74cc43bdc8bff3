package za.org.zalvatro.fragments.MyCommunications

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.CurriculumInfo

/*
 This class is responsible for display the Get Curriculum Resources screen.
 The Teacher navigate to this screen from the Curriculum button in My Tools.
 */
class MyCurriculumStep1 : Fragment(), View.OnClickListener {
    val curriculumInfoList: MutableList<CurriculumInfo> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.curriculum_step_1,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every view creation replaces the shared curriculum list with an empty one, so entries
        // stored during an earlier visit are dropped before the next fetch.
        DataManager.curriculumInfoList = ArrayList<CurriculumInfo>()
        // Attach listener callbacks
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSearch).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnCurriculumHelp).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnCurriculumPDF).setOnClickListener(this)

        // build the age group list with a title entry
        fetchAgeGroups()
    }

    // method for handling click event on the buttons
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            // Go to the previous screen
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnSearch -> {
                launchBrowser()
            }
            R.id.btnCurriculumHelp -> {
                fetchCurriculumHelp()
            }
            R.id.btnCurriculumPDF -> {
                fetchCurriculum()
            }
        }
    }

    // fetch the curriculum for the school in a background thread
    private fun fetchCurriculum() {
        // Needs the school id to be set; the !! throws when it is null.
        var school_id = DataManager.schoolInstance.id!!
        val ageGroupId = 0
        // No loader is shown when the fragment is detached, so the task may receive a null dialog.
        val dialog = activity?.let { showloader(it) }
        thread(block = fetchCurriculumTask(this, school_id, ageGroupId, dialog))
    }

    // launch the link to the PDF documents showing teacher how to download
    // learning resources for the different curriculum weeks
    private fun fetchCurriculumHelp() {
        // ACTION_VIEW throws ActivityNotFoundException when no installed app can open the link.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/1172/Online-Curriculum-Login-Guide.pdf?v=1648535737")
            )
        )
    }

    /**
     * this method copies the cached age groups and adds a title entry at the first position
     */
    private fun fetchAgeGroups() {
        // add a title to the list
        val ageGroupsWithTitle = DataManager.ageGroupInfoList.toMutableList()
        val ageGroupInfo = AgeGroupInfo()
        ageGroupInfo.label = resources.getString(R.string.i_want_to_look_up_an_age_group)

        // add the age group info at the first position
        ageGroupsWithTitle.add(0, ageGroupInfo)
    }

    // function to launch the web browser
    private fun launchBrowser() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://academy.example"))
        startActivity(intent)
    }
}
