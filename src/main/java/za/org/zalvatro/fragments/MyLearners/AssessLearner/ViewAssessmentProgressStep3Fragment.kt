/*
 * Shows assessment progress for each learner in one age group, and optionally one class, using the
 * "assessment_progress" parcelable from the fragment's arguments. onViewCreated calls databind,
 * which fills the title and report-date header and attaches an adapter whose rows are the filtered
 * learners, ordered by attempted questions. Each row's view-results text calls
 * fetchAssessmentQuestions. That method loads the age group's assessment and competency questions
 * on a worker thread, writes them into this fragment's own arguments bundle and passes that same
 * bundle to a QuestionsNavFragment. The arguments must also hold a "color_code" color resource id.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAssessment
import za.org.zalvatro.data.models.LearnerAssessmentProgress
import za.org.zalvatro.holders.AssessLearnerProgressViewHolder

class ViewAssessmentProgressStep3Fragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_assessment_progress_step3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // databind looks up widgets through view, which is already set by the time onViewCreated
        // runs, so binding happens here rather than in onCreateView.
        databind()
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {
        // The `!!` throws if the caller did not put "assessment_progress" in the arguments.
        val assessmentProgress: LearnerAssessmentProgress =
            arguments?.getParcelable("assessment_progress")!!

        // Both lookups give null when no entry matches the ids; the title line then falls back
        // accordingly.
        val ageGroup =
            DataManager.ageGroupInfoList.firstOrNull { x -> x.id == assessmentProgress.age_group_id }
        val classe =
            DataManager.classInfoList.firstOrNull { x -> x.id == assessmentProgress.class_id }

        val filteredLearners = assessmentProgress.learners_filtered
        // Ascending sort, so the fewest attempts come first: attempts 5, 0 and 2 display as 0, 2,
        // 5. Ties keep their filtered order, and a null filtered list stays null.
        val learners = filteredLearners?.sortedBy { it.total_attempted }

        view?.findViewById<TextView>(R.id.tv_title)?.text = ageGroup?.label

        // With a matching class, the title becomes the age-group label followed by " :: " and the
        // class name.
        if (classe != null)
            view?.findViewById<TextView>(R.id.tv_title)?.text =
                "${view?.findViewById<TextView>(R.id.tv_title)?.text} :: ${classe.name}"

        view?.findViewById<TextView>(R.id.tv_report_date)?.text =
            getString(R.string.assessment_progress_as_of, Utils.today())

        val recyclerViewAdapter = object :
            RecyclerViewAdapter<LearnerAssessment>(learners) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                val pbTotalQuestions =
                    view.findViewById<ProgressBar>(R.id.pb_total_questions)

                // Tints the third layer of the bar's LayerDrawable with the color_code colour,
                // once for each created holder; the cast throws if the bar's drawable is not a
                // LayerDrawable.
                val progressDrawable =
                    (pbTotalQuestions?.progressDrawable as LayerDrawable).getDrawable(2)

                val color = arguments?.getInt("color_code")
                progressDrawable.setColorFilter(
                    ContextCompat.getColor(activity!!, color!!),
                    PorterDuff.Mode.SRC_IN
                )
                return AssessLearnerProgressViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: LearnerAssessment): Int {
                return R.layout.assest_learner_screen_24_row
            }

            override fun onItemClick(position: Int, view: View, obj: LearnerAssessment) {
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)

                // Reads the same sorted list the adapter was built with, so position lines up with
                // the row shown.
                val displayLearner = learners!![position]

                val tvViewResults = holder.itemView.findViewById<TextView>(R.id.tv_view_results)

                // Learners with no attempted questions get their question-count text in black.
                if (displayLearner.total_attempted == 0)
                    holder.itemView.findViewById<TextView>(R.id.tv_total_questions)
                        .setTextColor(ContextCompat.getColor(activity!!, R.color.black_color))

                // The listener captures this row's learner and is replaced each time the holder is
                // bound to another position.
                tvViewResults.setOnClickListener {
                    fetchAssessmentQuestions(
                        displayLearner.learner_id!!,
                        assessmentProgress.age_group_id!!
                    )
                }
            }
        }

        view?.findViewById<RecyclerView>(R.id.rvList)?.adapter = recyclerViewAdapter
    }

    fun fetchAssessmentQuestions(learnerId: String?, ageGroupId: Int) {
        // Builds a one-learner list, later stored as "assessment_learners".
        val learners = ArrayList<String>()
        learners.clear()
        learners.add(learnerId!!)

        // no area filter is applied
        val areaId = null

        /* run showloader */
        val dialog = activity?.showloader()
        // Repository calls run off the main thread; the toast is posted back with runOnUiThread.
        thread {
            /* get assessment questions */
            val assessmentRepository = DataFacade(activity).assessmentRepository
            assessmentRepository.getLearnerAssessmentQuestions(
                ageGroupId,
                areaId,
                0
            ) { questions ->
                assessmentRepository.getCompetenciesLearnerAssessmentQuestions(
                    ageGroupId,
                    0
                ) { competencies ->
                    if (!questions.any() && !competencies.any()) {
                        activity?.runOnUiThread {
                            val ageGroup = DataManager.ageGroupInfoList.firstOrNull { x -> x.id == ageGroupId }
                            Toast.makeText(
                                activity,
                                "No assessment questions found for age-group ${ageGroup?.label}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        /* store questions in Bundle */
                        arguments?.putParcelableArray("assessment_questions", questions.toTypedArray())
                        arguments?.putStringArray("assessment_learners", learners.toTypedArray())
                        arguments?.putParcelableArray("competencies_questions", competencies.toTypedArray())
                        arguments?.putInt("age_group_id", ageGroupId)

                        /* go to assessment questions fragment */
                        val questionsNavFragment = QuestionsNavFragment()
                        questionsNavFragment.arguments = arguments

                        // Opens the questions screen through the shared HomeScreen instance under
                        // the "Assessment" label.
                        HomeScreen.homeScreen?.loadPage(questionsNavFragment, "Assessment")
                    }
                }
            }
            // Closes the loader once the repository calls have returned on the worker thread.
            dialog?.dismiss()
        }
    }
}
