/*
 * Second page of the learner search. It shows the crumbs passed as an argument and lists the
 * results that LearnersFoundCallback stored in DataManager before loading this page. Choosing a
 * learner hands that learner's id to the next page and loads it through HomeScreen.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.LearnerListViewHolder

/**
 * Lists DataManager.learnerSearchResults under the "find_crumbs" heading. A tap on a name opens
 * that learner in ViewLearnerStep3Fragment.
 */
class ViewLearnerStep2Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_learner_step2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvSearchCats).text = arguments?.getString("find_crumbs")

        // The adapter keeps the list it is given here. If learnerSearchResults is later
        // reassigned, this page must be rebuilt to show the new results.
        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerListViewHolder(view)
            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.learners_list_item
            }

            override fun onItemClick(position: Int, view: View, obj: Learner) {
                val fragment = ViewLearnerStep3Fragment()
                val bundle = Bundle()
                // Only the id is passed on. ViewLearnerStep3Fragment reads it with !!, so a
                // learner whose id is null would make that page throw.
                bundle.putString("learner_id", obj.id)
                fragment.arguments = bundle
                HomeScreen.getHomeScreen()?.loadPage(fragment)
            }
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_learners_list)
        // The list needs a layout manager, or no rows are laid out.
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }
}
