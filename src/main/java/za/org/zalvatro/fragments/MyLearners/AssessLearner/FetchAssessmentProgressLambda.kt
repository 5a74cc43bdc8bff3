/*
 * Runs as a thread body in nested steps. First findLearners runs; then, only if learners remain,
 * the age group's questions are fetched, then the responses for those learners. Each step runs
 * inside the previous step's callback. Every repository call finishes before it returns, so the
 * dismissal at the end comes after the page has been requested or the toast posted.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.data.models.LearnerAssessmentProgress

/**
 * Builds the assessment progress of one age group, the school's current learners of that group
 * with their answered and total question counts, and opens ViewAssessmentProgressStep3Fragment.
 * The learners become the search results, where the assessment pages look them up.
 */
class FetchAssessmentProgressLambda(
    val fragment: Fragment,
    val schoolId: Int,
    val ageGroupId: Int,
    val progressDialog: Dialog?
) : () -> Unit {

    override fun invoke() {
        val activity = fragment.activity
        val dataFacade = DataFacade(activity)
        // The age group filter is repeated locally, along with the temporary, active, graduated
        // and dormant flags. Names sort without regard to case, and null first names sort first.
        dataFacade.learnerRepository.findLearners(schoolId, null, ageGroupId, null) { learnersList ->
            val learners = learnersList
                .filter { it.is_temporary == 0 && it.is_active == 1 && it.is_graduated == 0 && it.is_dormant == 0 && it.age_group_id == ageGroupId }
                .sortedBy { it.first_name?.lowercase() }
            // Stored even when the list is empty, so a previous search's learners do not linger.
            DataManager.Factory.setLearnerSearchResults(learners)
            if (learners.isEmpty()) {
                // The toast is posted to the UI thread because this callback runs on the worker.
                activity?.runOnUiThread { Toast.makeText(activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show() }
            } else {
                val repository = dataFacade.assessmentRepository
                // With 12 questions, a learner with 5 responses of non-empty text gets
                // total_attempted 5 and total_questions 12. Responses with empty text are not
                // counted.
                repository.getLearnerAssessmentQuestions(ageGroupId, null, 0) { questions ->
                    repository.getLearnerAssessmentResponses(ageGroupId, null, 0, 0, learners.map { it.id!! }) { responses ->
                        val progress = LearnerAssessmentProgress(ageGroupId, null, learners.map { learner ->
                            LearnerAssessment(
                                learner_id = learner.id, first_name = learner.first_name, last_name = learner.last_name,
                                total_attempted = responses.count { it.learner_id == learner.id && it.response.isNotEmpty() },
                                total_questions = questions.size
                            )
                        })
                        val page = ViewAssessmentProgressStep3Fragment()
                        val bundle = Bundle()
                        bundle.putParcelable("assessment_progress", progress)
                        // This is a colour resource id, not a colour value.
                        bundle.putInt("color_code", R.color.colorPrimary)
                        page.arguments = bundle
                        HomeScreen.getHomeScreen()?.loadPage(page, "Assessment")
                    }
                }
            }
        }
        // Reached whether the learners were found or not.
        progressDialog?.dismiss()
    }
}
