package za.org.zalvatro.activity

import za.org.zalvatro.data.DataManager.Factory
import za.org.zalvatro.data.models.School

class FetchSchoolsCallback (private val  task:FetchSchoolsTask):((List<School>) -> Unit) {
    override fun invoke(schoolList: List<School>) {
        Factory.schoolList = schoolList
        // Subscriptions and view binding run on the UI thread, because databind touches views.
        task.activity.runOnUiThread(object : Runnable {
            override fun run() {
                task.activity.subscribeToNotificationsFromSchoolList()
                // A numeric school_id extra that matches a loaded school skips the picker. An empty
                // one (a user without school_staff) shows the picker.
                if (task.activity.intent.hasExtra("school_id") && Factory.schoolList.any { it.id == task.activity.intent.getStringExtra("school_id")?.toIntOrNull() }) {
                    Factory.schoolInstance = Factory.schoolList.first { it.id == task.activity.intent.getStringExtra("school_id")?.toInt() }
                    task.activity.fetchDataLists()
                } else {
                    task.activity.databind()
                }
            }
        })
    }
}
