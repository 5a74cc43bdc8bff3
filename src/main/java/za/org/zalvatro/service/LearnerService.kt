package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Learner

class LearnerService {
    /**
     * Runs on every construction, before any request in this class is built.
     */
    init {
        ApiConfig.init()
    }

    fun findLearnersByParent(parentId: Int): Request {
        return ("/parents/$parentId/learners").httpGet()
    }

    fun findLearners(schoolId: Int, searchText: String?, ageGroupId: Int?, classId: String?): Request {
        // Fuel URL-encodes parameters, so a search text with spaces is safe; a null filter is
        // sent as an empty value.
        return ("/schools/$schoolId/learners").httpGet(listOf(
            "search" to searchText.toSafeString(),
            "age_group_id" to ageGroupId.toSafeString(),
            "class_id" to classId.toSafeString()))
    }

    fun findOutstandingLearners(schoolId: Int, searchText: String?, ageGroupId: Int?, classId: String?, month: String): Request {
        // month is "T" (this month) or "L" (last month).
        return ("/schools/$schoolId/learners/outstanding").httpGet(listOf(
            "search" to searchText.toSafeString(),
            "age_group_id" to ageGroupId.toSafeString(),
            "class_id" to classId.toSafeString(),
            "month" to month))
    }

    fun recordLearnerFees(schoolId: Int, learners: List<Learner>): Request {
        // Every learner is sent, with fee_indicator 1 for the ones whose fee was received.
        return ("/schools/$schoolId/learner-fees").httpPost().body(Gson().toJson(learners))
    }

    fun getLearnerPaymentRecords(schoolId: Int, learnerId: String): Request {
        return ("/schools/$schoolId/learners/$learnerId/payment-records").httpGet()
    }

    fun getLearner(schoolId: Int, learnerId: String): Request {
        return ("/schools/$schoolId/learners/$learnerId").httpGet()
    }
}
