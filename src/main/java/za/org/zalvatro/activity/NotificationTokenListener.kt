/*
 * Handles the result of a Firebase instance-ID lookup for NotificationActivityOnCreateListener: on
 * failure it logs a warning with the exception, otherwise it logs the token (when it is present)
 * under the outer activity's TAG and shows it in a short toast.
 */
package za.org.zalvatro.activity

import android.util.Log
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

internal class NotificationTokenListener(private val outer: NotificationActivityOnCreateListener) :
    OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            Log.w(outer.activity.TAG, "getInstanceId failed", task.exception)
            return
        }

        val token = task.result?.token

        if (token != null) {
            Log.d(outer.activity.TAG, token)
        }
        Toast.makeText(outer.activity.baseContext, task.result?.token, Toast.LENGTH_SHORT).show()
    }
}
