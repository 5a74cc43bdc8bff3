/*
 * Builds Fuel HTTP requests for assessment, response, archive, sharing and comment endpoints. Each
 * method only returns a Request, which the caller must run. Ids are joined into relative paths and
 * query strings, and Kotlin string building turns a null Int into the text "null". The store
 * methods turn models into JSON with Gson, parse that into an org.json array or object, and post
 * its text as the body.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.SharedAssessmentResponse

class AssessmentService {
    /**
     * Runs ApiConfig.init() every time a service is constructed, so it happens before any builder
     * below can be called.
     */
    init {
        ApiConfig.init()
    }

    fun getAssessmentAreas(assessmentType: AssessmentType): Request {
        return ("/assessment/" + assessmentType.apply()).httpGet()
    }

    fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?, assessmentId: Int?): Request {
        // With ageGroupId 3 and assessmentId null, the URL ends in
        // "/age-group/3/questions?development_area_id=…&assessment_id=null". Only areaId goes
        // through toSafeString.
        return ("/assessment/age-group/" + ageGroupId + "/questions?development_area_id=" + areaId.toSafeString() + "&assessment_id=" + assessmentId).httpGet()
    }

    fun getAssessmentQuestions(templateId: Int?, areaId: Int?): Request {
        return ("/assessment/template-type/$templateId/development-area/$areaId").httpGet()
    }

    fun getAssessmentResponses(schoolId: Int?, templateId: Int?, areaId: Int?): Request {
        return ("/responses/school/$schoolId/template-type/$templateId/development-area/$areaId").httpGet()
    }

    fun getLearnerAssessmentResponses(ageGroupId: Int, areaId: Int?, assessmentId: Int?, archiveId: Int?, learnerIds: List<String>): Request {
        // learnerIds are comma-joined with no spaces, so ["4", "9"] gives "learners=4,9" and an
        // empty list leaves "learners=" with nothing after it. A null archiveId is sent as
        // "archive_id=null".
        return ("/assessment/age-group/" + ageGroupId + "/responses?development_area_id=" + areaId.toSafeString() + "&assessment_id=" + assessmentId + "&archive_id=" + archiveId + "&learners=" + learnerIds.joinToString(",")).httpGet()
    }

    fun storeLearnerAssessmentResponses(ageGroupId: Int, responses: List<AssessmentResponse>): Request {
        // serializeNulls writes null fields as explicit JSON nulls in each response object. The
        // Gson text is parsed into a JSONArray and written back out as the body, which works
        // because Gson turns a List into a JSON array. An empty list posts "[]".
        val gson = GsonBuilder().serializeNulls().create()
        val s = gson.toJson(responses).toString()
        val jsonArray = JSONArray(s)
        return ("/assessment/age-group/" + ageGroupId + "/responses").httpPost().body(jsonArray.toString())
    }

    fun storeAssessmentResponses(userId: Int, templateId: Int, responses: List<AssessmentResponse>): Request {
        val gson = GsonBuilder().serializeNulls().create()
        val s = gson.toJson(responses).toString()
        val jsonArray = JSONArray(s)
        return ("/responses/user/$userId/template-type/$templateId").httpPost().body(jsonArray.toString())
    }

    fun getCompetenciesLearnerAssessmentQuestions(ageGroupId: Int, assessmentId: Int?): Request {
        return ("assessment/age-group/$ageGroupId/competencies?assessment_id=$assessmentId").httpGet()
    }

    fun getCompetenciesLearnerAssessmentResponses(ageGroupId: Int, assessmentId: Int?, archiveId: Int?, learnerIds: List<String>): Request {
        // Uses a string template rather than concatenation, but null ids still render as "null".
        // Learners are comma-joined as in the other response lookups.
        return ("assessment/age-group/$ageGroupId/competencies-responses?assessment_id=$assessmentId&archive_id=$archiveId&learners=${learnerIds.joinToString(",")}").httpGet()
    }

    fun storeCompetenciesLearnerAssessmentResponses(ageGroupId: Int, responses: List<AssessmentResponse>): Request {
        val gson = GsonBuilder().serializeNulls().create()
        val s = gson.toJson(responses).toString()
        val jsonArray = JSONArray(s)
        return ("assessment/age-group/$ageGroupId/competencies-responses").httpPost().body(jsonArray.toString())
    }

    fun getStaffAssessmentQuestions(areaId: Int?, assessmentId: Int?): Request {
        return ("/assessment/questions?development_area=" + areaId.toSafeString() + "&assessment_id=" + assessmentId).httpGet()
    }

    fun getStaffAssessmentResponses(areaId: Int?, assessmentId: Int?, archiveId: Int?, staffIds: List<String>): Request {
        // staffIds are comma-joined into the staffs parameter, while areaId goes through
        // toSafeString as in the learner lookups.
        return ("/assessment/responses?development_area_id=" + areaId.toSafeString() + "&assessment_id=" + assessmentId + "&archive_id=" + archiveId + "&staffs=" + staffIds.joinToString(",")).httpGet()
    }

    fun storeStaffAssessmentResponses(responses: List<AssessmentResponse>): Request {
        val gson = GsonBuilder().serializeNulls().create()
        val s = gson.toJson(responses).toString()
        val jsonArray = JSONArray(s)
        return ("/assessment/responses").httpPost().body(jsonArray.toString())
    }

    fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int): Request {
        return ("basket-items/$ageGroupId").httpGet()
    }

    fun prepareLearnerAssessment(schoolId: Int, assessmentId: Int): Request {
        val jsonObject = JSONObject()
        // The body is always {"is_prepared":true}, so schoolId and assessmentId only shape the
        // path.
        jsonObject.put("is_prepared", true)
        return ("/schools/" + schoolId + "/assessment/" + assessmentId + "/prepare-assessment").httpPost().body(jsonObject.toString())
    }

    fun archiveLearnerAssessments(schoolId: Int): Request {
        val jsonObject = JSONObject()
        // An empty JSONObject gives the body "{}", so the school id in the path is the only input
        // the request carries.
        return ("/archive/learner/responses/$schoolId").httpPost().body(jsonObject.toString())
    }

    fun archiveTeacherAssessments(schoolId: Int): Request {
        val jsonObject = JSONObject()
        return ("/archive/teacher/responses/$schoolId").httpPost().body(jsonObject.toString())
    }

    fun getArchiveList(learnerId: String): Request {
        return ("/learners/$learnerId/archive").httpGet()
    }

    fun getTeacherArchiveList(staffId: String): Request {
        return ("/teachers/$staffId/archive").httpGet()
    }


    fun saveSharedStaffAssessment(payload: SharedAssessmentResponse): Request {
        // Plain Gson() leaves null fields out of the object, unlike the list stores that use
        // serializeNulls. The result is parsed as a JSONObject before its text is posted.
        val gson = Gson()
        val s = gson.toJson(payload).toString()
        val jsonObject = JSONObject(s)
        return ("/share-assessment").httpPost().body(jsonObject.toString())
    }

    fun getSharedStaffAssessmentByStaffId(staffId: String): Request {
        return ("/share-assessment?staffs=$staffId").httpGet()
    }

    fun saveAssessmentComment(payload: AssessmentComments, assessmentId: Int): Request {
        val gson = Gson()
        val s = gson.toJson(payload).toString()
        val jsonObject = JSONObject(s)
        return ("/assessment-comments/" + assessmentId).httpPost().body(jsonObject.toString())
    }


    fun getAssessmentComment(learnerId:String, staff_id:String, franchisee_id:String, assessmentId: Int, ageGroupId: Int, archiveId: Int): Request {
        // All six values go into the URL as given. With assessmentId 7, ageGroupId 2 and archiveId
        // 0, the URL starts "/assessment-comments/7?age_group_id=2&archive_id=0", followed by the
        // learner, franchisee and staff ids.
        return ("/assessment-comments/" + assessmentId + "?age_group_id=" + ageGroupId + "&archive_id=" + archiveId + "&learner_id=" + learnerId + "&franchisee_id=" + franchisee_id + "&staff_id=" + staff_id).httpGet()
    }

}
