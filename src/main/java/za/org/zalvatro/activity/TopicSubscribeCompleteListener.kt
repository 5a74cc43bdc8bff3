package za.org.zalvatro.activity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

/**
 * Completes SchoolListingActivity's topic subscriptions. The token is fetched and not used, as in
 * LoginActivity.
 */
object TopicSubscribeCompleteListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
    }
}
