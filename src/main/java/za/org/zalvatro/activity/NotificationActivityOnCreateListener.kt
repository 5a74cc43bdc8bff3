package za.org.zalvatro.activity

import com.google.firebase.iid.FirebaseInstanceId

/**
 * Run by HomeScreen.onCreate: fetches this device's notification token, which
 * NotificationTokenListener logs and shows.
 */
class NotificationActivityOnCreateListener(val activity: HomeScreen) : () -> Unit {
    override fun invoke() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(NotificationTokenListener(this))
    }
}
