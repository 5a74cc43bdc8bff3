package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.widget.Toast
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner

/**
 * Keeps the found learners in DataManager.learnerSearchResults and lists them on
 * ViewLearnerStep2Fragment under the crumbs, or toasts when none match. Runs on the worker thread.
 */
class LearnersFoundCallback(val fragment: ViewLearnerStep1Fragment, val crumbs: String) : (List<Learner>) -> Unit {
    override fun invoke(learners: List<Learner>) {
        DataManager.learnerSearchResults = learners
        if (learners.isEmpty()) {
            fragment.activity?.runOnUiThread {
                Toast.makeText(fragment.activity, "No learner found for the selected criteria", Toast.LENGTH_SHORT).show()
            }
            return
        }
        val step2 = ViewLearnerStep2Fragment()
        val bundle = Bundle()
        bundle.putString("find_crumbs", crumbs)
        step2.arguments = bundle
        HomeScreen.getHomeScreen()?.loadPage(step2)
    }
}
