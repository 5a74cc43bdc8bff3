/*
 * Lets the user pick one archived assessment for the staff member named by the "staff_id"
 * argument, then loads that archive's questions and responses and opens a read-only result screen.
 * Setup clears the shared DataManager.Factory.archiveInfoList, asks the repository for this staff
 * member's archives, and builds the spinner from whatever that list holds when selectArchive runs.
 * On Next, fetchAssessmentResult runs two chained repository callbacks on a background thread. It
 * merges questions with responses and hands the merged list to AssessmentResultStep1Fragment
 * through HomeScreen.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ArchiveInfo
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.fragments.MyStaff.AssessTeacher.AssessmentResultStep1Fragment

class SelectStaffArchiveFragment : Fragment(), View.OnClickListener {

    /**
     * Holds the merged question/response list for the latest Next tap; it is replaced with a new
     * list on each tap.
     */
    private var assessment_result_responses: MutableList<AssessmentResponse> = mutableListOf()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.select_archive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // fetchArchiveList only assigns when data is non-empty, so clearing first stops archives
        // left from an earlier staff member from showing when this one has none.
        DataManager.Factory.archiveInfoList = listOf()
        fetchArchiveList()
        // Must follow fetchArchiveList; the spinner shows only the entries in the shared list at
        // this moment.
        selectArchive()

        view.findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.btnNext -> {
                // In the MEERKAT flavor, position 0 (the placeholder) blocks Next. Other flavors
                // proceed even from the placeholder, using assessment id 0 and archive id 0.
                if(BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()){
                    val selectStaffArchiveSpinner = requireView().findViewById<Spinner>(R.id.spinner_lookup_archive)
                    if(selectStaffArchiveSpinner.selectedItemPosition == 0){
                        Toast.makeText(activity, getString(R.string.please_select_archive), Toast.LENGTH_SHORT).show()
                    }else {
                        fetchAssessmentResult()
                    }

                }else {
                    fetchAssessmentResult()
                }
            }

        }
    }


    private fun fetchArchiveList() {
        val staffId = arguments?.getString("staff_id")
        val assessmentRepository = DataFacade(activity).getAssessmentRepository()
        // The !! throws if the fragment was created without a "staff_id" argument.
        assessmentRepository.getTeacherArchiveList(staffId!!) { data: List<ArchiveInfo> ->
            if (data.any()) {
                DataManager.Factory.archiveInfoList = data
            }
        }
    }

    private fun selectArchive() {
        // toMutableList makes a new list, so inserting the placeholder does not change the shared
        // archive list.
        val archiveInfoList = DataManager.Factory.archiveInfoList.toMutableList()
        // The placeholder goes at index 0 with all ids zero; onClick treats position 0 as "nothing
        // chosen" in the MEERKAT flavor.
        val viewAssessment = ArchiveInfo()

        if(BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()){
            viewAssessment.archive_date = "SELECT AN ASSESSMENT"
        }else{
            viewAssessment.archive_date = "VIEW ASSESSMENT"
        }
        viewAssessment.id       = 0
        viewAssessment.assessment_id  = 0
        viewAssessment.age_group_id = 0
        archiveInfoList.add(0,viewAssessment)


        val adapter =
                ArrayAdapter(
                activity!!,
                R.layout.custom_spinner_item,
                archiveInfoList
        )
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).adapter = adapter
        // Starts on the placeholder without animation.
        requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).setSelection(0, false)
    }


    private fun fetchAssessmentResult() {
        val spinner = requireView().findViewById<Spinner>(R.id.spinner_lookup_archive)
        // The cast holds because the adapter is built only from ArchiveInfo items, placeholder
        // included.
        val selectedItem: ArchiveInfo = spinner.selectedItem as ArchiveInfo

        val assessmentId = selectedItem.assessment_id
        val archiveId = selectedItem.id
        val staffId = arguments?.getString("staff_id")

        // A fresh list per tap, so each fetch builds its result from empty.
        this.assessment_result_responses = mutableListOf()
        // The callback fills this tap's own list, so a second tap's fetch cannot add to it.
        val responses = assessment_result_responses

        // Null when the fragment is not attached, hence the safe call at dismiss.
        val loader = activity?.showloader()

        thread {
            val assessmentRepository = DataFacade(activity).getAssessmentRepository()
            // Questions are fetched first, then responses for this archive and staff member. Each
            // question yields one AssessmentResponse whose response, comment and created_at come
            // from the first result with the same question_id. Example: 3 questions and 2 matching
            // results give 3 entries, the third built from toSafeString on null.
            assessmentRepository.getStaffAssessmentQuestions(
                    null,
                    assessmentId
            ) { questions: List<AssessmentQuestion> ->
                assessmentRepository.getStaffAssessmentResponses(
                        null,
                        assessmentId,
                        archiveId,
                        arrayOf(staffId!!).toList()
                ) { result: List<AssessmentResponse> ->
                    responses.addAll(questions.map { assessmentQuestion ->
                        AssessmentResponse(
                                assessmentQuestion.development_area_id,
                                assessmentQuestion.development_area_name,
                                null,
                                null,
                                staffId,
                                assessmentQuestion.question_id,
                                assessmentQuestion.question_text,
                                result.find { x -> x.question_id == assessmentQuestion.question_id }
                                        ?.response.toSafeString(),
                                result.firstOrNull { x -> x.question_id == assessmentQuestion.question_id }?.comment.toSafeString(),
                                created_at = result.find { x -> x.question_id == assessmentQuestion.question_id }?.created_at.toSafeString()
                        )
                    })

                    val newFragment = AssessmentResultStep1Fragment()
                    val bundle = Bundle()
                    // read_only tells the result screen it is showing an archive.
                    bundle.putBoolean("read_only", true)
                    bundle.putString("staff_id", staffId)
                    // The responses travel as a Parcelable array.
                    bundle.putParcelableArray(
                            "assessment_responses",
                            responses.toTypedArray()
                    )
                    newFragment.arguments = bundle
                    // Navigation is skipped silently when HomeScreen.homeScreen is null.
                    HomeScreen.homeScreen?.loadPage(newFragment)
                }
            }
            // Runs on this background thread once getStaffAssessmentQuestions returns.
            loader?.dismiss()
        }
    }

}
