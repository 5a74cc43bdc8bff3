/*
 * Shows the results of one checklist for the school. It scores each response, takes the greatest
 * created_at as the completion date and turns the responses, grouped by development area, into
 * percentage summaries. It then shows an overall score and a list of areas. Tapping an area
 * filters the responses to that area and opens ViewTemplateResultsStep4Fragment with this
 * fragment's own arguments bundle plus the area keys. The arguments must carry
 * assessment_responses and assessment_results_screen_title, as step 1 puts them.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.models.AssessmentAreaSummary
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.DevelopmentAreaKey
import za.org.zalvatro.holders.AgeGroupAssessmentResultHolder

class ViewTemplateResultsStep3Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_assessment_results_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This screen hides the comment, learner name and submit, download and previous controls
        // of its layout before databind fills the rest.
        requireView().findViewById<TextView>(R.id.tv_commenttext).visibility =
            View.GONE
        requireView().findViewById<EditText>(R.id.tv_comment).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.tv_learner_name).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.btnSubmit).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.btnDownload).visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.btnPrevious).visibility =
            View.GONE

        databind()

        requireView().findViewById<TextView>(R.id.tv_note)
            .text = ""
        requireView().findViewById<View>(R.id.viewid).visibility =
            View.GONE


        requireView().findViewById<TextView>(R.id.btnBack).setOnClickListener(this)



    }

    override fun onClick(v: View?) {
        when (v?.id) {

            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {
        // Each parcelable is cast to AssessmentResponse. If the arguments or the
        // assessment_responses key are absent, the result is null and the cast to MutableList
        // throws.
        val assessmentResponses =
            (arguments?.getParcelableArray("assessment_responses"))?.map { it as AssessmentResponse }?.toMutableList() as MutableList<AssessmentResponse>


        /**
         * Response map which is used to calculate the marks
         */
        val responseMap = mapOf(
            getString(R.string.yes) to 2,
            getString(R.string.developing) to 1,
            getString(R.string.no) to 0
        )


        /**
         * Storing the latest created at date which we will use to display the assessment completed date
         */
        var completedOn = ""

        /**
         * Setting the marks and finding the latest created at date
         */
        assessmentResponses?.forEach { assessmentResponse ->
            assessmentResponse.marks = responseMap[assessmentResponse.response] ?: 0
            // A response that is not yes, developing or no scores 0 in the line above. Null
            // created_at values are skipped. The string comparison keeps the greatest value, which
            // is the latest time only when the dates use a fixed-width, most-significant-first
            // format.
            assessmentResponse.created_at?.let {
                if (it > completedOn)
                completedOn = assessmentResponse.created_at!!
            }
        }

        // The empty string remains only when no response had a created_at, which includes an empty
        // response list.
        if (completedOn == "") {
            requireView().findViewById<TextView>(R.id.tv_date).text =
                "NOT STARTED"
        } else {
            requireView().findViewById<TextView>(R.id.tv_date).text =
                Utils.formatAppDate(completedOn)
        }


        /**
         * GroupBy Development Area wise
         */
        val groupByResults =
            assessmentResponses?.groupBy {
                // Responses that share an area id and name fall into one group, and each group
                // becomes one row.
                DevelopmentAreaKey(
                    it.development_area_id,
                    it.development_area_name
                )
            }

        /**
         * Calculate the percentage of each development area
         */
        val assessmentAreaSummary = groupByResults?.map { entry ->
            // calculate the marks
            val marks = entry.value.sumBy { it.marks }
            // The percentage is marks over the maximum, which is two per response, truncated. Yes,
            // developing and no give 3 out of 6, which is 50. Yes and developing give 3 out of 4,
            // which is 75.
            AssessmentAreaSummary(
                entry.key.id,
                entry.key.name,
                (((marks.toFloat() / (entry.value.size * 2).toFloat()) * 100)).toInt()
            )
        }

        requireView().findViewById<TextView>(R.id.tv_screen_nav)
            .text = "REGISTRATION CHECKLIST"

        requireView().findViewById<TextView>(R.id.tv_screen_title)
            .text = arguments?.getString("assessment_results_screen_title")

        // The overall score averages the area percentages, not the raw marks, and truncates the
        // result. Areas at 50 and 75 give 62.5, shown as 62%. A value of 5 is padded to 05%. With
        // no areas, the average is NaN, which toInt turns into 0, so the screen shows 00%.
        requireView().findViewById<TextView>(R.id.tv_age_group).text =
            "${assessmentAreaSummary?.map { it.total_percentage }?.average()
                ?.toInt()
                .toString()
                .padStart(2, '0')}%"
        requireView().findViewById<TextView>(R.id.tv_class)
            .text = getString(R.string.overall_score)

        /**
         * Recycler view adapter
         */
        val recyclerViewAdapter =
            object :
                RecyclerViewAdapter<AssessmentAreaSummary>(assessmentAreaSummary) {
                // The filter matches on the area id only, while the grouping key uses both id and
                // name.
                override fun onItemClick(position: Int, view: View, obj: AssessmentAreaSummary) {

                    // get all the respective development area repsonses

                    val assessmentResponsesByAreaList =
                        assessmentResponses.filter { assessmentResponse ->
                            assessmentResponse.development_area_id == obj.development_area_id
                        }

                    fetchAssessmentSummaryAreaWise(
                        assessmentResponsesByAreaList,
                        obj.development_area_id,
                        obj.development_area_name
                    )
                }

                override fun getViewHolder(
                    view: View,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    return AgeGroupAssessmentResultHolder(view)
                }

                override fun getLayoutId(position: Int, obj: AssessmentAreaSummary): Int {
                    return R.layout.assest_learner_screen_26_row
                }
            }

        requireView().findViewById<RecyclerView>(R.id.rvResult).adapter =
            recyclerViewAdapter

        requireView().findViewById<RecyclerView>(R.id.rvResult).isNestedScrollingEnabled =
            false

    }

    /**
     * The same arguments Bundle object is extended and handed to step 4. Step 4 therefore receives
     * the original responses, questions and title along with the area-specific keys, and this
     * fragment's arguments now hold those keys too.
     */
    private fun fetchAssessmentSummaryAreaWise(
        assessmentResponsesByAreaList: List<AssessmentResponse>,
        developmentAreaId: Int,
        developmentAreaName: String
    ) {
        val viewTemplateResultsStep4Fragment =
            ViewTemplateResultsStep4Fragment()

        if (arguments != null) {
            arguments?.putParcelableArray(
                "assessment_responses_by_area",
                assessmentResponsesByAreaList.toTypedArray()
            )
        }

        arguments?.putInt("filter_area", developmentAreaId)
        arguments?.putString("filter_area_name", developmentAreaName)

        viewTemplateResultsStep4Fragment.arguments = arguments

        // loadPage is reached through the nullable HomeScreen.homeScreen, so nothing opens when it
        // is null.
        HomeScreen.homeScreen?.loadPage(viewTemplateResultsStep4Fragment)
    }

}
