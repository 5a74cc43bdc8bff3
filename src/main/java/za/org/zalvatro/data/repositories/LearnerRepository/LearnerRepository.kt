/*
 * Each method gets a request from LearnerService, runs it with Fuel, and has Gson turn the body
 * into the model type named in responseObject. The Result is then split: Success hands the parsed
 * value to the callback, and Failure goes to showAPIError first. Because the work is synchronous,
 * HomeFragment and FetchAssessmentProgressLambda start these methods inside thread blocks, so the
 * callbacks run on that background thread.
 */
package za.org.zalvatro.data.repositories.LearnerRepository

import android.content.Context

import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result

import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.service.LearnerService

/**
 * Learner data over the network through LearnerService. Each request is a blocking Fuel call, and
 * the callback runs on the calling thread before the method returns. A failure is toasted; a list
 * callback then gets an empty list and a nullable one gets null, while recordLearnerFees does not
 * call back.
 */
class LearnerRepository(private val context: Context?) {

    /**
     * On failure the callback gets an empty list, so a caller cannot tell an error from a parent
     * who has no learners.
     */
    fun findLearnersByParent(parentId: Int, callback: (List<Learner>) -> Unit) {
        // Only the third part of the Fuel triple, the Result, is kept; the request and response
        // are dropped.
        val (_, _, result) = LearnerService().findLearnersByParent(parentId).responseObject<List<Learner>>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(emptyList()) }
        }
    }

    /**
     * HomeFragment passes null for all three filters to list the whole school.
     * FetchAssessmentProgressLambda passes only ageGroupId and then filters the age group again
     * itself.
     */
    fun findLearners(schoolId: Int, searchText: String?, ageGroupId: Int?, classId: String?, callback: (List<Learner>) -> Unit) {
        val (_, _, result) = LearnerService().findLearners(schoolId, searchText, ageGroupId, classId).responseObject<List<Learner>>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(emptyList()) }
        }
    }

    /**
     * Has the same shape as findLearners, with a required selectMonth passed to the service
     * unchanged.
     */
    fun findOutstandingLearners(schoolId: Int, term: String?, ageGroupId: Int?, classId: String?, selectMonth: String, callback: (List<Learner>) -> Unit) {
        val (_, _, result) = LearnerService().findOutstandingLearners(schoolId, term, ageGroupId, classId, selectMonth).responseObject<List<Learner>>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(emptyList()) }
        }
    }

    /**
     * The callback takes no value, so a caller learns of success only by being called.
     */
    fun recordLearnerFees(schoolId: Int, learners: List<Learner>, callback: () -> Unit) {
        // The body is read as plain text and never parsed.
        val (_, _, result) = LearnerService().recordLearnerFees(schoolId, learners).responseString()
        when (result) {
            is Result.Success -> callback()
            is Result.Failure -> showAPIError(context, result.getException())
        }
    }

    /**
     * A null record in the callback means the request or its parsing failed.
     */
    fun getLearnerPaymentRecords(schoolId: Int, learnerId: String, callback: (LearnerPaymentRecord?) -> Unit) {
        val (_, _, result) = LearnerService().getLearnerPaymentRecords(schoolId, learnerId).responseObject<LearnerPaymentRecord>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(null) }
        }
    }

    /**
     * As with payment records, a null learner signals failure.
     */
    fun getLearner(schoolId: Int, learnerId: String, callback: (Learner?) -> Unit) {
        val (_, _, result) = LearnerService().getLearner(schoolId, learnerId).responseObject<Learner>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(null) }
        }
    }
}
