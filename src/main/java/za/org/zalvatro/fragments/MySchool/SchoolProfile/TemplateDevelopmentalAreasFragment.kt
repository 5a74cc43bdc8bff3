/*
 * SHOWS THE DEVELOPMENTAL AREAS PASSED IN THROUGH THE FRAGMENT ARGUMENTS AS A LIST, AND A TAP
 * LOADS THAT AREA'S QUESTIONS AND OPENS TemplateQuestionsListFragment WITH THEM. databind RUNS
 * ONCE THE VIEW EXISTS AND READS "template_type" AND "assessment_areas". fetchAssessmentQuestions
 * READS "template_type" AGAIN AND REUSES THE SCHOOL ID LIST THAT databind CLEARED. THE QUESTION
 * LOOKUP RUNS ON A WORKER THREAD WHILE A LOADER DIALOG IS SHOWN. ITS CALLBACK EITHER PASSES THE
 * QUESTIONS, AREA, SCHOOL IDS AND TEMPLATE TYPE ON IN A NEW BUNDLE OR SHOWS A TOAST WHEN NOTHING
 * CAME BACK.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.TEMPLATE_TYPES
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.holders.AssessmentAreaListViewHolder

class TemplateDevelopmentalAreasFragment : Fragment() {
    /**
     * CLEARED ON EACH DATABIND. A TAP ADDS THE CURRENT SCHOOL ID ONCE, AND THE WHOLE LIST IS
     * PASSED ON AS "assessment_schools".
     */
    private val schoolIds: MutableList<String> = mutableListOf<String>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.developmental_areas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind CALLS requireView(), SO IT CAN ONLY RUN HERE, AFTER onCreateView HAS RETURNED
        // THE INFLATED VIEW.
        databind()
    }

    private fun databind() {
        // getInt GIVES 0 FOR AN ABSENT KEY, SO templateId IS NULL ONLY WHEN THE FRAGMENT HAS NO
        // ARGUMENTS AT ALL.
        val templateId = arguments?.getInt("template_type")

        schoolIds.clear()
        requireView().findViewById<TextView>(R.id.tv_screen_nav).text = "REGISTRATION CHECKLIST"
        // THE TEMPLATE TYPE INT IS THE KEY INTO TEMPLATE_TYPES, AND THE !! THROWS WHEN THERE ARE
        // NO ARGUMENTS.
        requireView().findViewById<TextView>(R.id.tv_assessmentnote).text = TEMPLATE_TYPES[templateId!!].toString()
        // "assessment_areas" MUST BE PRESENT, BECAUSE A NULL RESULT FAILS THE CAST TO THE NON-NULL
        // LIST TYPE. THE PARCELABLE ELEMENTS ARE CAST UNCHECKED TO AssessmentArea.
        val assessmentAreaData = arguments?.getParcelableArray("assessment_areas")?.toMutableList() as MutableList<AssessmentArea>

        // EVERY ROW USES THE SAME LAYOUT AND HOLDER TYPE, AND A TAP HANDS THAT ROW'S AREA OBJECT
        // TO fetchAssessmentQuestions.
        val rvsTAdapter = object : RecyclerViewAdapter<AssessmentArea>(assessmentAreaData) {
            override fun getViewHolder(view: View, viewType: Int):  RecyclerView.ViewHolder {
                return AssessmentAreaListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: AssessmentArea) {
                fetchAssessmentQuestions(obj)
            }

            override fun getLayoutId(position: Int, obj: AssessmentArea): Int {
                return R.layout.development_area_list_item
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_development_area_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_development_area_list).adapter = rvsTAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_development_area_list).isNestedScrollingEnabled = true
    }


    private fun fetchAssessmentQuestions(developmentArea: AssessmentArea) {
        val templateId = arguments?.getInt("template_type")
        val areaId = developmentArea.development_area_id
        val schoolId = DataManager.schoolInstance.id
        // THE ID IS STORED IN ITS STRING FORM TO MATCH THE STRING ARRAY PASSED ON. FOR EXAMPLE,
        // TWO TAPS WHILE SCHOOL 7 IS CURRENT STILL LEAVE ["7"].
        if ("$schoolId" !in schoolIds) schoolIds.add("$schoolId")
        // THE LOADER IS SHOWN ONLY WHILE THE FRAGMENT HAS AN ACTIVITY. OTHERWISE loader IS NULL
        // AND THE LATER DISMISS DOES NOTHING.
        val loader: Dialog? = activity?.let { showloader(it) }
        // THE REPOSITORY CALL RUNS OFF THE MAIN THREAD, WHICH IS WHY THE TOAST BELOW IS POSTED
        // BACK WITH runOnUiThread.
        thread {
            DataFacade(activity).assessmentRepository.getAssessmentQuestions(
                templateId,
                areaId
            ) {

                // A NON-EMPTY RESULT OPENS THE QUESTION SCREEN, AND AN EMPTY ONE ONLY SHOWS THE
                // TOAST.
                if (it.any()) {
                    val templateQuestionsListFragment = TemplateQuestionsListFragment()
                    var args = Bundle()
                    args.putParcelableArray("assessment_questions", it.toTypedArray())
                    args.putParcelable("assessment_area", developmentArea)
                    args.putStringArray("assessment_schools", schoolIds.toTypedArray())
                    args.putInt("template_type", templateId!!)
                    args.putInt("assessment_area_id", developmentArea.development_area_id)
                    // THE QUESTION SCREEN OPENS EDITABLE, AND THE AREA ID IS PASSED BOTH INSIDE
                    // THE AREA OBJECT AND AS ITS OWN INT.
                    args.putBoolean("read_only", false)
                    templateQuestionsListFragment.arguments = args
                    HomeScreen.homeScreen?.loadPage(templateQuestionsListFragment, "School")
                } else {
                    activity?.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "No assessment questions found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // THE LOADER IS DISMISSED IN BOTH BRANCHES, AFTER THE PAGE IS LOADED OR THE TOAST
                // IS QUEUED.
                loader?.dismiss()
            }
        }
    }
}
