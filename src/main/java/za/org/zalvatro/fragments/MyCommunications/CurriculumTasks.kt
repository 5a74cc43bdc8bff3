/*
 * Builds thread bodies for the curriculum pages. The first fetchCurriculumTask loads and opens the
 * next item, and its MyCurriculumStep3 overload reuses that page's own age group. The request
 * blocks on the worker, and only the dialog dismissal and page load move to the UI thread.
 * updateCurriculumTask ignores the response it gets.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.kittinunf.fuel.gson.responseObject
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.service.SchoolService

/**
 * Loads the school's curriculum into DataManager.curriculumInfoList (blocking) and opens
 * MyCurriculumStep3 for the current item, the first one not complete.
 */
fun fetchCurriculumTask(fragment: Fragment, schoolId: Int, ageGroupId: Int, dialog: Dialog?): () -> Unit = {
    val (_, _, result) = SchoolService().getCurriculum(schoolId, ageGroupId).responseObject<List<CurriculumInfo>>()
    DataManager.curriculumInfoList = result.component1() ?: ArrayList()
    val current = DataManager.curriculumInfoList.firstOrNull { it.is_complete != 1 }
    fragment.activity?.runOnUiThread {
        dialog?.dismiss()
        // When every item is complete, or the request failed and the list is empty, the dialog
        // closes and no page opens.
        if (current != null) {
            val step3 = MyCurriculumStep3()
            step3.arguments = Bundle().apply {
                // The item's id, term, week and subject and the age group are the arguments
                // MyCurriculumStep3 reads.
                putString("curriculumId", current.id)
                putString("term", current.term)
                putString("week", current.week)
                putString("subject", current.subject)
                putInt("ageGroupId", ageGroupId)
            }
            HomeScreen.homeScreen?.loadPage(step3)
        }
    }
}

/**
 * A missing ageGroupId on the fragment is sent as 0.
 */
fun fetchCurriculumTask(fragment: MyCurriculumStep3, schoolId: Int, dialog: Dialog?): () -> Unit =
    fetchCurriculumTask(fragment, schoolId, fragment.ageGroupId ?: 0, dialog)

/** Marks the fragment's curriculumId complete for the school (blocking). */
fun updateCurriculumTask(fragment: MyCurriculumStep3, schoolId: Int): () -> Unit = {
    SchoolService().completeCurriculum(schoolId, fragment.curriculumId).response()
}
