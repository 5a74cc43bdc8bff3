/*
 * Builds the HTTP calls the app makes for schools, curricula, cities and franchisees, on top of
 * Fuel. Most methods only assemble a Request from a relative path and, for POSTs, a JSON or
 * multipart body. They hand it back unsent, so the caller chooses how and on which thread to run
 * it. The two franchisee profile methods instead run their request on the calling thread and pass
 * the outcome to deliver, which hands either the parsed Franchisee or an error text to the UI
 * thread. Each instance calls ApiConfig.init() before any of this.
 */
package za.org.zalvatro.service

import android.os.Handler
import android.os.Looper

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import java.io.File

import org.json.JSONObject

import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.models.School

class SchoolService {
    /**
     * Runs on every construction, before any request in this class is built.
     */
    init {
        ApiConfig.init()
    }

    /**
     * Paths carry no host, so Fuel's base path must be set by the time the request runs. For
     * userId 7 the path is /users/7/schools.
     */
    fun getSchools(userId: Int): Request {
        return ("/users/$userId/schools").httpGet()
    }

    fun getDataLists(schoolId: Int): Request {
        return ("/schools/$schoolId/data-lists").httpGet()
    }

    fun getSchool(schoolId: Int): Request {
        return ("/schools/$schoolId").httpGet()
    }

    fun updateSchool(schoolId: Int, school: School): Request {
        // The whole School is turned into JSON with a fresh Gson, so the body's keys are the
        // model's fields as Gson writes them.
        return ("/schools/$schoolId").httpPost().body(Gson().toJson(school))
    }

    fun getLearnerCount(schoolId: Int): Request {
        return ("/schools/$schoolId/learner-count").httpGet()
    }

    fun getCityList(): Request {
        return ("/cities").httpGet()
    }

    fun getPrepDetails(curriculumId: String): Request {
        return ("/curriculum/$curriculumId/prep-details").httpGet()
    }

    fun getCurriculumPdf(resourceId: String): Request {
        return ("/curriculum/resources/$resourceId").httpGet()
    }

    fun getCurriculum(schoolId: Int, ageGroupId: Int): Request {
        // The age group goes in the query string: school 12 and age group 2 give
        // /schools/12/curriculum?age_group_id=2.
        return ("/schools/$schoolId/curriculum?age_group_id=$ageGroupId").httpGet()
    }

    fun completeCurriculum(schoolId: Int, curriculumId: String): Request {
        // The POST carries an empty JSON object, {}, as its body; the school and curriculum are
        // named only in the path.
        return ("/schools/$schoolId/curriculum/$curriculumId/complete").httpPost().body(JSONObject().toString())
    }

    /**
     * A multipart upload of the file (part "file") and the franchisee id (part "franchisee_id").
     * The answer body is the URL of the stored document.
     */
    fun uploadFranchiseePoliceClearanceDoc(filePath: String, fileName: String, franchiseeId: String): Request {
        // Fuel.upload sends a POST by default, and the franchisee id goes both in the path and in
        // the form.
        return Fuel.upload("/franchisees/$franchiseeId/police-clearance")
            .add(FileDataPart(File(filePath), name = "file", filename = fileName))
            .add(InlineDataPart(franchiseeId, "franchisee_id"))
    }

    fun uploadFranchiseeSignedContractDoc(filePath: String, fileName: String, franchiseeId: String): Request {
        return Fuel.upload("/franchisees/$franchiseeId/signed-contract")
            .add(FileDataPart(File(filePath), name = "file", filename = fileName))
            .add(InlineDataPart(franchiseeId, "franchisee_id"))
    }

    /**
     * Blocking, so it must run on a worker thread. Either callback is posted to the UI thread.
     */
    fun fetchFranchiseeProfile(id: Int, callback: (Franchisee?) -> Unit, errorCallback: (String) -> Unit) {
        // responseObject blocks until the answer arrives and parses it with Gson. Only the Result
        // is kept, holding either the Franchisee or the FuelError.
        val (_, _, result) = ("/franchisees/$id").httpGet().responseObject<Franchisee>()
        deliver(result, callback, errorCallback)
    }

    /**
     * Sends the franchisee and hands back the stored copy; blocking like fetchFranchiseeProfile.
     */
    fun updateFranchiseeProfileData(id: Int, franchisee: Franchisee?, callback: (Franchisee?) -> Unit, errorCallback: (String) -> Unit) {
        // A null franchisee is serialized by Gson as the text null.
        val (_, _, result) = ("/franchisees/$id").httpPost().body(Gson().toJson(franchisee)).responseObject<Franchisee>()
        deliver(result, callback, errorCallback)
    }

    private fun deliver(result: Result<Franchisee, FuelError>, callback: (Franchisee?) -> Unit, errorCallback: (String) -> Unit) {
        // Bound to the main looper, so both callbacks run on the UI thread whichever thread
        // called.
        val handler = Handler(Looper.getMainLooper())
        when (result) {
            is Result.Success -> {
                val franchisee = result.get()
                handler.post { callback(franchisee) }
            }
            is Result.Failure -> {
                val ex = result.getException()
                println(ex)
                // A failure that still has a 2xx status has no error body to read, so the
                // exception's message is used. Otherwise the response body is read as text and
                // passed on.
                val body = if (ex.response.isSuccessful) ex.message.toSafeString() else ex.response.body().asString("application/json")
                // The lines handleAPIError returns are joined with newlines into the one message
                // errorCallback gets.
                val message = Utils.handleAPIError(body).joinToString("\n")
                handler.post { errorCallback(message) }
            }
        }
    }
}
