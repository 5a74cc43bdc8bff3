/*
 * Lets the user pick a checklist type from a spinner, then loads that checklist's questions and
 * this school's responses and opens the results screen with them. The spinner is filled from
 * DataManager.templateTypesList with a placeholder row at position 0, and formValid rejects that
 * row before Next reads the chosen TemplateType. fetchAssessmentSummary asks the assessment
 * repository on a new thread, fetching responses inside the questions callback so both lists are
 * in scope together. When responses exist, they are packed into a Bundle under keys that
 * ViewTemplateResultsStep3Fragment reads, and that fragment is opened through
 * HomeScreen.homeScreen.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.content.Context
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
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.TemplateType

class ViewTemplateResultsStep1Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_template_results_step1,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner is filled before the buttons get listeners, so the placeholder is already at
        // position 0 whenever formValid or Next reads it.
        fetchTemplateTypes()
        requireView().findViewById<Button>(R.id.tvBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.tvNext).setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        when (v?.id) {

            za.org.zalvatro.meerkat.R.id.tvBack -> {
                activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.tvNext -> {
                // The cast to TemplateType holds because fetchTemplateTypes fills the spinner only
                // with TemplateType objects, and formValid has already ruled out the placeholder
                // at position 0.
                if (formValid()) {
                    val spinner_lookup_template_type =
                        requireView().findViewById<Spinner>(R.id.spinner_lookup_template_type)

                    val selectedTemplateType =
                        spinner_lookup_template_type.selectedItem as TemplateType
                    fetchAssessmentSummary(selectedTemplateType.id!!, selectedTemplateType.label)
                }
            }
        }
    }

    /**
     * Only position 0 is treated as invalid, because that is where fetchTemplateTypes puts the
     * placeholder. Any other position passes, whatever item it holds.
     */
    private fun formValid(): Boolean {

        val spinner_lookup_template_type =
            requireView().findViewById<Spinner>(R.id.spinner_lookup_template_type)

        if (spinner_lookup_template_type.selectedItemPosition == 0) {
            Toast.makeText(
                activity,
                "Please select at least one checklist",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        return true
    }

    /**
     * toMutableList gives a new list, so inserting the placeholder does not change
     * DataManager.templateTypesList. With three template types the spinner shows four rows: the
     * placeholder at 0 and the types at 1 to 3. The placeholder has only its label set.
     */
    private fun fetchTemplateTypes() {
        val templateTypes = DataManager.templateTypesList.toMutableList()
        val template = TemplateType()
        template.label = "Select a checklist to view results"
        templateTypes.add(0, template)
        val aa = ArrayAdapter(activity!!, R.layout.custom_spinner_item_city, templateTypes)
        aa.setDropDownViewResource(R.layout.custom_spinner_dropdown_item_city)
        //Setting the ArrayAdapter data on the Spinner
        requireView().findViewById<Spinner>(R.id.spinner_lookup_template_type).adapter = aa
    }

    /**
     * The school id is read on the calling thread before the worker thread starts, so a null
     * school id throws there rather than inside the thread.
     */
    private fun fetchAssessmentSummary(templateTypeId: Int,templateName: String) {
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        thread {
            val assessmentRepository = DataFacade(activity as Context).assessmentRepository
            // Responses are requested inside the questions callback so that both lists can go into
            // the same Bundle.
            assessmentRepository.getAssessmentQuestions(templateTypeId, 0) {assessmentQuestions->
                assessmentRepository.getAssessmentResponses(
                    schoolId,
                    templateTypeId,
                    0,
                ) { assessmentResponses ->
                    // get all the responses for assessment
                    if (assessmentResponses.isNotEmpty()) {

                        val viewTemplateResultsStep3Fragment =
                            ViewTemplateResultsStep3Fragment()

                        // Step 3 reads assessment_responses and assessment_results_screen_title.
                        // It then passes this same bundle on to step 4, so assessment_questions
                        // travels along as well.
                        val bundle = Bundle()
                        bundle.putParcelableArray(
                            "assessment_responses",
                            assessmentResponses.toTypedArray()
                        )

                        bundle.putParcelableArray(
                            "assessment_questions",
                            assessmentQuestions.toTypedArray()
                        )

                        bundle.putString(
                            "assessment_results_screen_title",
                            templateName
                        )
                        viewTemplateResultsStep3Fragment.arguments = bundle
                        (HomeScreen.homeScreen)?.loadPage(viewTemplateResultsStep3Fragment)
                    } else {
                        activity?.runOnUiThread() {
                            Toast.makeText(
                                activity,
                                "No complete assessment result found for the selected criteria",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

            loader?.dismiss()
        }
    }

}
