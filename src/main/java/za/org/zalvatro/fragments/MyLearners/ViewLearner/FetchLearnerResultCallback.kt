/*
 * Handles a loaded learner. On null it shows the offline confirmation and stops. Otherwise it
 * normalises the learner, stores it as the shared DataManager.learnerInstance, and asks the
 * parent's fragment to databind on the UI thread.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import za.org.zalvatro.common.CareGiverStatusType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner

class FetchLearnerResultCallback(private val parent: FetchLearnerLambda) : (Learner?) -> Unit {
    override fun invoke(result: Learner?) {
        if (result == null) {
            // problem loading this learner
            this.parent.fragment.activity?.showOfflineConfirmation()
            return
        }

        // translate status type to enum
        for (caregiver in result.caregivers) caregiver.status_type =
            CareGiverStatusType.valueOf(caregiver.status_type_text!!.toUpperCase())
        // Assigned before the date rewrites, because each rewrite reads and writes through
        // DataManager.learnerInstance rather than through result.
        DataManager.learnerInstance = result
        DataManager.learnerInstance.date_of_birth =
            Utils.formatAppDate(DataManager.learnerInstance.date_of_birth.toSafeString())
        DataManager.learnerInstance.started_on =
            Utils.formatAppDate(DataManager.learnerInstance.started_on.toSafeString())
        DataManager.learnerInstance.enrolled_at =
            Utils.formatAppDate(DataManager.learnerInstance.enrolled_at.toSafeString())
        DataManager.learnerInstance.effective_fee_date =
            Utils.formatAppDate(DataManager.learnerInstance.effective_fee_date.toSafeString())
        DataManager.learnerInstance.school = DataManager.schoolInstance.copy()

        this.parent.fragment.activity?.runOnUiThread {
            this.parent.fragment.databind()
        }
    }
}
