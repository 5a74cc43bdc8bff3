/*
 * Shows the learners for an assessment area and, on request, loads that area's assessment
 * questions on a worker thread before opening a question screen. databind reads the theme, run
 * date and area from the fragment arguments and hands DataManager.learnerSearchResults to a
 * LearnersAdapter built with this fragment. fetchAssessmentQuestions reads the same arguments and
 * first asks for learner questions, then competency questions. It writes both results and
 * learnerIds back into that same arguments Bundle and passes the Bundle on to the next fragment.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentQuestion

class LearnersListFragment: Fragment() {
    /**
     * Emptied by databind whenever the view is created; its contents are copied into the arguments
     * only when fetchAssessmentQuestions finds questions.
     */
    val learnerIds = mutableListOf<String>()
    private var competenciesQuestion: List<AssessmentQuestion> = listOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.learners_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
    }

    private fun databind() {
        // Clearing first keeps ids from an earlier view of this fragment out of the next fetch.
        learnerIds.clear()
        val theme = arguments?.getString("theme")
        val runDate = arguments?.getString("run_date")
        if(theme != null) {
            view!!.findViewById<TextView>(R.id.tv_learner_list_header).text = "$theme $runDate"
            view!!.findViewById<TextView>(R.id.tv_select_one_of_the_three).text = "Click on Learner Name for Parent Communication"
        }
        val area = arguments?.getParcelable<AssessmentArea>("assessment_area")
        val adapter = LearnersAdapter(this, area, DataManager.learnerSearchResults)
        view!!.findViewById<RecyclerView>(R.id.rv_learners_list).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rv_learners_list).adapter = adapter
    }

    internal fun fetchAssessmentQuestions() {
        // Null arguments throw here, before any loader or thread starts; a missing key in a
        // present Bundle gives 0 instead.
        val ageGroupId = arguments?.getInt("age_group_id") ?: throw NullPointerException()
        val developmentAreaId = arguments?.getParcelable<AssessmentArea>("assessment_area")?.development_area_id
        val theme = arguments?.getString("theme")
        val runDate = arguments?.getString("run_date")
        val progressDialog = activity?.showloader()
        // The repository calls and their callbacks run off the main thread, so the toast below has
        // to be posted back to the UI thread.
        thread {
            val assessmentRepository = DataFacade(activity).assessmentRepository
            // Competency questions are requested only inside the learner-question callback, so
            // both lists are available together when the check below runs.
            assessmentRepository.getLearnerAssessmentQuestions(ageGroupId, developmentAreaId, 0) { assessmentQuestions ->
                assessmentRepository.getCompetenciesLearnerAssessmentQuestions(ageGroupId, 0) { competenciesQuestions ->
                    if((assessmentQuestions.any() || competenciesQuestions.any())) {
                        // These writes change the Bundle that is handed on, so the next fragment
                        // reads the same Bundle this one holds.
                        arguments?.putParcelableArray("assessment_questions", assessmentQuestions.toTypedArray())
                        arguments?.putStringArray("assessment_learners", learnerIds.toTypedArray())
                        arguments?.putParcelableArray("competencies_questions", competenciesQuestions.toTypedArray())
                        arguments?.putString("run_date", runDate)
                        arguments?.putString("theme", theme)
                        // An area id of 0 replaces the area questions with the competency
                        // questions under the same key.
                        if(developmentAreaId == 0) {
                            arguments?.putParcelableArray("assessment_questions", competenciesQuestions.toTypedArray())
                        }

                        // A missing area opens the navigation screen; any id, for example 3, opens
                        // the list screen with assessment_area_id set to 3.
                        if(developmentAreaId == null)
                        {
                            val questionsNavFragment = QuestionsNavFragment()
                            questionsNavFragment.arguments = arguments
                            HomeScreen.homeScreen?.loadPage(questionsNavFragment, "Assessment")
                        } else {    // Area of Assessment
                            arguments?.putInt("assessment_area_id", developmentAreaId)
                            val questionsFragment = QuestionsListFragment()
                            questionsFragment.arguments = arguments
                            HomeScreen.homeScreen?.loadPage(questionsFragment, "Assessment")
                        }
                    } else {
                        activity?.runOnUiThread {
                            Toast.makeText(activity, "No assessment questions found", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            // This runs on the worker thread once getLearnerAssessmentQuestions returns, whichever
            // branch ran above.
            progressDialog?.dismiss()
        }
    }
}
