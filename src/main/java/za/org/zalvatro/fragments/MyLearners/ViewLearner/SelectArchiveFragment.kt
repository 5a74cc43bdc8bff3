/*
 * Lets the user choose one of a learner's archives (or a placeholder first entry) from a spinner,
 * then opens a read-only view of the answers stored for that choice. When the view is created, it
 * clears the archive list in DataManager, starts the repository fetch of the learner's archives
 * and fills the spinner from DataManager with a placeholder at index 0. Pressing Next runs two
 * chained fetches, first the general assessment and then the competencies, and both add records to
 * one shared list. The second fetch puts that list and the selected ids into a Bundle for
 * ViewLastAssessmentStep1Fragment, which HomeScreen.loadPage then shows.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.annotation.SuppressLint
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
import za.org.zalvatro.data.models.AssessmentResponse

class SelectArchiveFragment : Fragment(), View.OnClickListener {

    /**
     * Holds one record per question from both fetches; only fetchAssessmentResult resets it, so
     * the competency records follow the general ones.
     */
    private var assessment_result_responses : MutableList<AssessmentResponse> = mutableListOf()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.select_archive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first means that a list left by an earlier screen is not shown; the fetch
        // callback stores only a non-empty result, so an empty fetch leaves this empty list in
        // place.
        DataManager.setArchiveInfoList(emptyList())

        fetchArchiveList()
        // Runs right after the fetch is started, so the spinner gets whatever DataManager holds at
        // this moment, plus the placeholder.
        selectArchive()
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    @SuppressLint("ResourceType")
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.btnNext -> {
                // Both flavor names are upper-cased before comparing, so the match ignores case;
                // only in the LION flavor is the placeholder at position 0 refused.
                val buildFlavor = BuildConfig.FLAVOR.toUpperCase()
                val lionFlavor = BuildFlavor.LION.toString().toUpperCase()
                if(buildFlavor == lionFlavor){
                    val selArchive = requireView().findViewById<Spinner>(R.id.spinner_lookup_archive)
                    if(selArchive.selectedItemPosition == 0)  {
                        Toast.makeText(activity, getString(R.string.please_select_archive), Toast.LENGTH_SHORT).show()
                    } else {
                        fetchAssessmentResult()
                    }
                }
                else {
                    fetchAssessmentResult()
                }
            }
        }
    }

    private fun fetchArchiveList() {
        val learnerId = arguments?.getString("learner_id")
        val facade = DataFacade(activity)

        facade
            .getAssessmentRepository()
            .getArchiveList(learnerId!!) { result ->
                if(result.any()) { DataManager.setArchiveInfoList(result) }
            }

    }

    private fun selectArchive(){

        // toMutableList makes a new list, so inserting the placeholder does not change
        // DataManager's list.
        val archiveInfoList : MutableList<ArchiveInfo> = DataManager.getArchiveInfoList().toMutableList()
        val archiveInfo = ArchiveInfo()
        val buildFlavor = BuildConfig.FLAVOR.toUpperCase()
        val lionFlavor = BuildFlavor.LION.toString().toUpperCase()
        // The placeholder label depends on the flavor: "VIEW ASSESSMENT" for LION and "CURRENT
        // ASSESSMENT" otherwise.
        if(buildFlavor == lionFlavor){
            archiveInfo.archive_date = "VIEW ASSESSMENT"
        } else {
            archiveInfo.archive_date = "CURRENT ASSESSMENT"
        }
        // The placeholder uses 0 for both ids and takes its age group from the current learner,
        // which is null when the learner has no age_group_info.
        archiveInfo.id = 0
        archiveInfo.assessment_id = 0
        archiveInfo.age_group_id = DataManager.getLearnerInstance().age_group_info?.id
        archiveInfoList.add(0,archiveInfo)

        // activity!! throws if the fragment is not attached.
        val dataAdapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, archiveInfoList)

        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).adapter = dataAdapter
        // Selects the placeholder without animating.
        requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).setSelection(0,false)

    }

    private fun fetchAssessmentResult(){

        // The spinner's items are the ArchiveInfo objects from selectArchive, so this cast holds.
        val selectedArchive = requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).selectedItem as ArchiveInfo
        // A placeholder made for a learner whose age_group_info is null has no age group to query,
        // so the user is asked to pick an archive instead.
        val age_group_id  = selectedArchive?.age_group_id
            ?: return Toast.makeText(activity, getString(R.string.please_select_archive), Toast.LENGTH_SHORT).show()
        val assessment_id = selectedArchive.assessment_id
        val archive_id = selectedArchive.id
        val learnerId = DataManager.getLearnerInstance().id!!
        // Starting with a fresh list stops a second press of Next from also sending the records of
        // an earlier press.
        assessment_result_responses = mutableListOf()
        val dialog= activity?.showloader()
            thread {

                val facade = DataFacade(activity)
                val repository = facade.getAssessmentRepository()

                // The second argument is passed as null in both the question query and the
                // response query.
                repository.getLearnerAssessmentQuestions(
                    age_group_id,
                    null,
                    assessment_id
                ) { result ->
                    repository.getLearnerAssessmentResponses(
                        age_group_id,
                        null,
                        assessment_id,
                        archive_id,
                        arrayOf(learnerId).toList()
                    ) { result_responses ->

                        result.forEach { it1 ->
                            assessment_result_responses.add(AssessmentResponse(it1.development_area_id,it1.development_area_name,learnerId,
                            null,null,it1.question_id,it1.question_text,
                                result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.response.toSafeString(),
                                result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.comment.toSafeString(),
                                0,result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.created_at.toSafeString()
                            ))
                        }

                        // Switches to the UI thread because the next stage reads the spinner
                        // through requireView.
                        activity?.runOnUiThread { fetchCompetenciesAssessmentResult() }
                    }
                }

                // Runs on the worker thread once getLearnerAssessmentQuestions has returned.
                dialog?.dismiss()
            }

    }

    /**
     * Second stage, which uses the same spinner selection as fetchAssessmentResult and adds
     * competency records to the shared list.
     */
    fun fetchCompetenciesAssessmentResult() {

        val selectedArchive = requireView().findViewById<Spinner>(R.id.spinner_lookup_archive).selectedItem as ArchiveInfo
        // On the path from fetchAssessmentResult, a null age group has already caused an early
        // return, so !! does not throw here.
        val age_group_id  = selectedArchive?.age_group_id!!
        val assessment_id = selectedArchive.assessment_id
        val archive_id = selectedArchive.id
        val learnerId = DataManager.getLearnerInstance().id!!
        thread {

            val facade = DataFacade(activity)
            val repository = facade.getAssessmentRepository()

            repository.getCompetenciesLearnerAssessmentQuestions(
                age_group_id,
                assessment_id
            ){
                result ->
                repository.getCompetenciesLearnerAssessmentResponses(
                    age_group_id,
                    assessment_id,
                    archive_id,
                    arrayOf(learnerId).toList()
                    ) { result_responses ->

                    result.forEach { it1 ->
                        assessment_result_responses.add(
                            AssessmentResponse(
                                it1.development_area_id, it1.development_area_name, learnerId,
                                null, null, it1.question_id, it1.question_text,
                                result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.response.toSafeString(),
                                result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.comment.toSafeString(),
                                0, result_responses.firstOrNull { res -> res.question_id == it1.question_id }?.created_at.toSafeString()
                            )
                        )
                    }
                }

                // This is built inside the questions callback, after the call to
                // getCompetenciesLearnerAssessmentResponses returns.
                val fragment : Fragment = ViewLastAssessmentStep1Fragment()
                val bundle =
                    Bundle()
                bundle.putBoolean("is_read_only", true)
                // When the placeholder is selected, both ids are 0, and that 0 is what gets passed
                // on.
                bundle.putInt("assessment_id",assessment_id!!)
                bundle.putInt("age_group_id",age_group_id)
                bundle.putInt("archive_id",archive_id!!)
                bundle.putString("learner_id",learnerId)
                // putParcelableArray needs Parcelable elements, so AssessmentResponse must be
                // Parcelable; the array copies the list as it stands at this point.
                bundle.putParcelableArray("learner_assessment_responses",(assessment_result_responses).toTypedArray())
                fragment.arguments = bundle
                HomeScreen.getHomeScreen()?.loadPage(fragment)

            }
        }

    }

}
