/*
 * Lists the signed-in user's schools, lets the user pick one, and loads that school's data lists
 * before opening the home screen. onCreate resets Factory and, if the school list is empty, starts
 * a background fetch of schools. The fetch callbacks then call back into this class.
 * subscribeToNotificationsFromSchoolList and databind (or fetchDataLists directly) run once
 * schools arrive. navigateHomeActions runs once the data lists load. Factory holds the shared
 * state: the school list, the chosen school and the loaded lists.
 */
package za.org.zalvatro.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.select_school_screen.*
import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager.Factory
import za.org.zalvatro.data.models.School
import za.org.zalvatro.holders.SchoolListViewHolder

class SchoolListingActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_school_screen)
        txtWelcome.text = "Welcome ${CurrentUser.name}"
        // This runs before fetchSchools, which starts a fetch only when Factory.schoolList is
        // empty.
        Factory.resetAll()
        fetchSchools()
        btnLogout.setOnClickListener(this)
    }

    fun databind() {
        // The adapter is built from Factory.schoolList as it is now, so databind must run after
        // the list is set. Tapping a row makes that school current and starts loading its data
        // lists.
        val adapter = object : RecyclerViewAdapter<School>(Factory.schoolList) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return SchoolListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: School) {
                Factory.schoolInstance = obj
                fetchDataLists()
            }

            override fun getLayoutId(position: Int, obj: School) = R.layout.schools_list_item
        }
        rv_schools_list.layoutManager = LinearLayoutManager(this)
        rv_schools_list.adapter = adapter
        rv_schools_list.isNestedScrollingEnabled = false
        // The logout button becomes visible only once the list is bound.
        btnLogout.visibility = View.VISIBLE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnLogout -> {
                // Stored preferences and the local database are removed before this activity
                // finishes and the login screen opens with CLEAR_TOP.
                this.clearLog()
                finish()
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    override fun onBackPressed() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Exit")
        alertDialogBuilder
                .setMessage("Are you sure, you want to exit?")
                .setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // finishAffinity closes this activity and the ones below it in the task.
                    finishAffinity()
                })
                .setNegativeButton("No", NegativeDialogClickListener)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun clearLog() {
        val sp = UserPreference.instance(this)
        with(UserPreference) { sp.clearValues() }
        this.deleteDatabase("meerkat.db")
    }

    private fun fetchSchools() {
        if (Factory.schoolList.isEmpty()) {
            val loader = this.showloader()
            // The task runs on a newly started thread, so its callback is not on the UI thread.
            thread(block = FetchSchoolsTask(this, loader))
        }
    }

    fun fetchDataLists() {
        // Both !! calls throw if no school is chosen or its id or name is null, so schoolInstance
        // must be set first. The name is changed in place on the shared object: "Hill Primary"
        // becomes "HILL PRIMARY".
        val schoolId = Factory.schoolInstance.id!!
        Factory.schoolInstance.name = Factory.schoolInstance.name!!.toUpperCase()
        val loader = this.showloader()
        thread(block = FetchDataListsTask(this, schoolId, loader))
    }

    fun navigateHomeActions() = with(this) {
        // All extras of this activity's intent, such as school_id, are passed on to HomeScreen.
        val extras = intent.extras
        val homeIntent = Intent(this, HomeScreen::class.java)
        homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (extras != null) {
            homeIntent.putExtras(extras)
        }
        startActivity(homeIntent)
    }

    // Topic subscription for notifications
    fun subscribeToNotificationsFromSchoolList() {
        for (school in Factory.schoolList) {
            val schoolId = school.id
            // GIRAFFE subscribes to four topics per school, MEERKAT to one, and other flavors to
            // none; every flavor also gets the general topic. Example: school 12 under MEERKAT
            // gives prod_LEARNER_ENROLL_12 and prod_SCHOOL_GENERAL_12.
            if (BuildConfig.FLAVOR == BuildFlavor.GIRAFFE.apply()) {
                val enrolled = "prod_LEARNER_ENROLL_$schoolId"
                val paid = "prod_LEARNER_PAYMENT_$schoolId"
                val attended = "prod_LEARNER_ATTENDANCE_$schoolId"
                val attendanceTemp = "prod_TEMPORARY_ATTENDANCE_$schoolId"
                FirebaseMessaging.getInstance().subscribeToTopic(enrolled)
                FirebaseMessaging.getInstance().subscribeToTopic(paid)
                FirebaseMessaging.getInstance().subscribeToTopic(attended)
                FirebaseMessaging.getInstance().subscribeToTopic(attendanceTemp)
            } else if (BuildConfig.FLAVOR == BuildFlavor.MEERKAT.apply()) {
                val enrolled = "prod_LEARNER_ENROLL_$schoolId"
                FirebaseMessaging.getInstance().subscribeToTopic(enrolled)
            }
            val general = "prod_SCHOOL_GENERAL_$schoolId"
            FirebaseMessaging.getInstance().subscribeToTopic(general)
        }
        // This is one topic per user, subscribed once after the school loop.
        val personal = "prod_TOPIC_" + CurrentUser.id.toSafeString()
        FirebaseMessaging.getInstance().subscribeToTopic(personal);
        // The instance ID request completes asynchronously, and its result goes to
        // TopicSubscribeCompleteListener.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(TopicSubscribeCompleteListener)
    }
}
