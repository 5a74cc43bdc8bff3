package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import java.net.URLEncoder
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
        // The text values are URL-encoded, so a search text with spaces is safe; a null filter is
        // sent as an empty value.
        return ("/schools/$schoolId/learners?search=" + encode(searchText) + "&age_group_id=" + ageGroupId.toSafeString() + "&class_id=" + encode(classId)).httpGet()
    }

    fun findOutstandingLearners(schoolId: Int, searchText: String?, ageGroupId: Int?, classId: String?, month: String): Request {
        // month is "T" (this month) or "L" (last month).
        return ("/schools/$schoolId/learners/outstanding?search=" + encode(searchText) + "&age_group_id=" + ageGroupId.toSafeString() + "&class_id=" + encode(classId) + "&month=" + month).httpGet()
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

    private fun encode(value: String?): String {
        return URLEncoder.encode(value.toSafeString(), "UTF-8")
    }
}
