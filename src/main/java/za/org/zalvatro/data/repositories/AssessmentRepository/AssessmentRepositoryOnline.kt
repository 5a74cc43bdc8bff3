/*
 * Fetches and saves assessment data through AssessmentService over HTTP, copying many of the
 * results into AssessmentRepositoryOffline before handing them to the caller. Each method builds a
 * fresh service request and blocks on Fuel's synchronous response call. Where a body is needed, it
 * parses the JSON with Gson into the model types. On success the caller's callback is often passed
 * to the offline repository as its completion, so the caller sees the data only after that store
 * calls back; some methods skip the local store entirely. On failure the error goes to
 * showAPIError and the callback is not invoked.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

import android.content.Context

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader

import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.data.models.ArchiveInfo
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.service.AssessmentService

/**
 * Online implementation of IAssessmentRepository; the nullable context is used only to build the
 * offline store and to show API errors.
 */
class AssessmentRepositoryOnline(private val context: Context?): IAssessmentRepository {
    /**
     * One offline repository per instance, shared by every method that caches results, built with
     * the same context.
     */
    private val offline = AssessmentRepositoryOffline(context)

    /**
     * Downloads basket items for a school and age group and caches them under ageGroupId alone
     * (schoolId is not passed to the store), then returns the same list.
     */
    override fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int, callback: (List<BasketItem>) -> Unit) {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic List<BasketItem> type that erasure
        // would otherwise drop, so Gson builds BasketItem objects rather than maps; the call
        // blocks until the response arrives and only the result part of Fuel's triple is kept.
        val (_, _, result) = AssessmentService().getBasketAssessmentItems(schoolId, ageGroupId).response(object : ResponseDeserializable<List<BasketItem>> {
            override fun deserialize(reader: Reader): List<BasketItem>? {
                return gson.fromJson(reader, object : TypeToken<List<BasketItem>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val items = result.get()
                // The callback is the completion of the offline write, so it fires only if and
                // when that store calls it.
                offline.storeBasketAssessmentItems(items, ageGroupId) { callback(items) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }


    /**
     * Asks the server to set up assessments for a school and type; the body is read as a string
     * and ignored, only success or failure matters.
     */
    override fun prepareLearnersAssessment(schoolId: Int, assessmentTypeId: Int, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().prepareLearnerAssessment(schoolId, assessmentTypeId).responseString()
        when (result) {
            is Result.Success -> { callback() }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Archives the school's learner assessments on the server only; nothing in the offline store
     * is changed here.
     */
    override fun archiveLearnerAssessments(schoolId: Int, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().archiveLearnerAssessments(schoolId).responseString()
        when (result) {
            is Result.Success -> { callback() }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Teacher counterpart of archiveLearnerAssessments, again with no offline change.
     */
    override fun archiveTeacherAssessments(schoolId: Int, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().archiveTeacherAssessments(schoolId).responseString()
        when (result) {
            is Result.Success -> { callback() }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Returns the learner's archive list straight from the server without caching it locally.
     */
    override fun getArchiveList(learnerId: String, callback: (List<ArchiveInfo>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getArchiveList(learnerId).response(object : ResponseDeserializable<List<ArchiveInfo>> {
            override fun deserialize(reader: Reader): List<ArchiveInfo>? {
                return gson.fromJson(reader, object : TypeToken<List<ArchiveInfo>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> { callback(result.get()) }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Staff version of getArchiveList, also not cached.
     */
    override fun getTeacherArchiveList(staffId: String, callback: (List<ArchiveInfo>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getTeacherArchiveList(staffId).response(object : ResponseDeserializable<List<ArchiveInfo>> {
            override fun deserialize(reader: Reader): List<ArchiveInfo>? {
                return gson.fromJson(reader, object : TypeToken<List<ArchiveInfo>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> { callback(result.get()) }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Same path as getAssessmentAreas(AssessmentType.LEARNER): fetch learner areas, store them
     * offline under that type, then return them.
     */
    override fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentAreas(AssessmentType.LEARNER).response(object : ResponseDeserializable<List<AssessmentArea>> {
            override fun deserialize(reader: Reader): List<AssessmentArea>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentArea>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val areas = result.get()
                offline.getAssessmentAreasSet(areas, AssessmentType.LEARNER) { callback(areas) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * templateId here is an AssessmentType and picks both the server template and the key the
     * areas are stored under offline.
     */
    override fun getAssessmentAreas(templateId: AssessmentType, callback: (List<AssessmentArea>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentAreas(templateId).response(object : ResponseDeserializable<List<AssessmentArea>> {
            override fun deserialize(reader: Reader): List<AssessmentArea>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentArea>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val areas = result.get()
                offline.getAssessmentAreasSet(areas, templateId) { callback(areas) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Unlike the caching reads, questions fetched by template and area go straight to the caller
     * with no offline copy; null ids are passed through to the service unchanged.
     */
    override fun getAssessmentQuestions(templateId: Int?, areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentQuestions(templateId, areaId).response(object : ResponseDeserializable<List<AssessmentQuestion>> {
            override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentQuestion>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                callback(result.get())
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Responses filtered by school, template and area are returned as received and are not stored
     * offline.
     */
    override fun getAssessmentResponses(schoolId: Int?, templateId: Int?, areaId: Int?, callback: (List<AssessmentResponse>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentResponses(schoolId, templateId, areaId).response(object : ResponseDeserializable<List<AssessmentResponse>> {
            override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                callback(result.get())
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Questions are stored offline under ageGroupId and assessmentId before the caller gets them;
     * areaId narrows the request but is not passed to the store.
     */
    override fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getLearnerAssessmentQuestions(ageGroupId, areaId, assessmentId).response(object : ResponseDeserializable<List<AssessmentQuestion>> {
            override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentQuestion>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val questions = result.get()
                offline.getLearnerAssessmentQuestionsSet(questions, ageGroupId, assessmentId) { callback(questions) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getLearnerAssessmentQuestions(ageGroupIds: List<Int>, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        // Filled across iterations and handed over only after every group succeeded. If
        // ageGroupIds is [3, 4] and they return 5 and 7 questions, the callback gets 12, group 3's
        // first. Unlike the single-group overload, nothing is stored offline.
        val questions = mutableListOf<AssessmentQuestion>()
        // One request per age group, merged into a single list
        for (id in ageGroupIds) {
            val gson = Gson()
            // A failed request goes to handleAPIError and ends the call, so the callback never runs
            // with part of the list. An empty ageGroupIds list makes no request and calls back
            // with an empty list.
            val (_, _, result) = AssessmentService().getLearnerAssessmentQuestions(id, null, assessmentId).response(object : ResponseDeserializable<List<AssessmentQuestion>> {
                override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                    return gson.fromJson(reader, object : TypeToken<List<AssessmentQuestion>>(){}.type)
                }
            })
            // Requests run one after another, so a failure for one group means later groups in the
            // list are never requested.
            when (result) {
                is Result.Success -> questions.addAll(result.get())
                is Result.Failure -> return handleAPIError(result.getException())
            }
        }
        callback(questions)
    }

    /**
     * Fetches one age group's responses, optionally narrowed by area, assessment, archive and
     * learner ids, and saves them offline under ageGroupId before returning them.
     */
    override fun getLearnerAssessmentResponses(ageGroupId: Int, areaId: Int?, assessmentId: Int?, archiveId: Int?, learnerIds: List<String>, callback: (List<AssessmentResponse>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getLearnerAssessmentResponses(ageGroupId, areaId, assessmentId, archiveId, learnerIds).response(object : ResponseDeserializable<List<AssessmentResponse>> {
            override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val responses = result.get()
                // Uses the same offline save as saveLearnerAssessmentResponse, so downloaded
                // responses are stored the same way as locally saved ones.
                offline.saveLearnerAssessmentResponse(ageGroupId, responses) { callback(responses) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    override fun getLearnerAssessmentResponses(ageGroupIds: List<Int>, assessmentId: Int?, archiveId: Int?, callback: (List<AssessmentResponse>) -> Unit) {
        // The merged list is passed to the callback only; it is not written to the offline store.
        val responses = mutableListOf<AssessmentResponse>()
        // One request per age group, merged into a single list
        for (id in ageGroupIds) {
            val gson = Gson()
            // As in the question loop, a failure goes to handleAPIError and the callback never runs.
            // Each group is fetched with no area filter and an empty learner list. Results are
            // appended in ageGroupIds order, so two groups give one list with the first group's
            // responses first.
            val (_, _, result) = AssessmentService().getLearnerAssessmentResponses(id, null, assessmentId, archiveId, emptyList()).response(object : ResponseDeserializable<List<AssessmentResponse>> {
                override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                    return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
                }
            })
            when (result) {
                is Result.Success -> responses.addAll(result.get())
                is Result.Failure -> return handleAPIError(result.getException())
            }
        }
        callback(responses)
    }

    /**
     * Server first, then local: the offline save runs only after the server accepts the upload, so
     * a failed upload leaves the local copy as it was and the callback does not run.
     */
    override fun saveLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().storeLearnerAssessmentResponses(ageGroupId, responses).responseString()
        when (result) {
            is Result.Success -> { offline.saveLearnerAssessmentResponse(ageGroupId, responses) { callback() } }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Uploads responses for a user and template with no offline copy; the callback depends on
     * server success alone.
     */
    override fun saveAssessmentResponse(userId: Int, templateId: Int, responses: List<AssessmentResponse>, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().storeAssessmentResponses(userId, templateId, responses).responseString()
        when (result) {
            is Result.Success -> { callback() }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Teacher counterpart of getLearnerAssessmentAreas, stored offline under
     * AssessmentType.TEACHER.
     */
    override fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentAreas(AssessmentType.TEACHER).response(object : ResponseDeserializable<List<AssessmentArea>> {
            override fun deserialize(reader: Reader): List<AssessmentArea>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentArea>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val areas = result.get()
                offline.getAssessmentAreasSet(areas, AssessmentType.TEACHER) { callback(areas) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Staff questions are cached with no key arguments, while the learner version passes
     * ageGroupId and assessmentId to its store.
     */
    override fun getStaffAssessmentQuestions(areaId: Int?, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getStaffAssessmentQuestions(areaId, assessmentId).response(object : ResponseDeserializable<List<AssessmentQuestion>> {
            override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentQuestion>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val questions = result.get()
                offline.getStaffAssessmentQuestionsSet(questions) { callback(questions) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Fetched staff responses go through the same offline save as saveStaffAssessmentResponse
     * before reaching the caller.
     */
    override fun getStaffAssessmentResponses(areaId: Int?, assessmentId: Int?, archiveId: Int?, staffIds: List<String>, callback: (List<AssessmentResponse>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getStaffAssessmentResponses(areaId, assessmentId, archiveId, staffIds).response(object : ResponseDeserializable<List<AssessmentResponse>> {
            override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val responses = result.get()
                offline.saveStaffAssessmentResponse(responses) { callback(responses) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Same server-then-local order as the learner save; a failed upload skips the offline write
     * and the callback.
     */
    override fun saveStaffAssessmentResponse(responses: List<AssessmentResponse>, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().storeStaffAssessmentResponses(responses).responseString()
        when (result) {
            is Result.Success -> { offline.saveStaffAssessmentResponse(responses) { callback() } }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Shared staff responses come straight from the server and are not cached.
     */
    override fun getSharedStaffAssessmentResponse(staffId: String, callback: (List<AssessmentResponse>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getSharedStaffAssessmentByStaffId(staffId).response(object : ResponseDeserializable<List<AssessmentResponse>> {
            override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
            }
        })
        // Whatever the failure, the callback does not run; a 404 just ends the call silently, so a
        // caller gets no call at all rather than an empty list.
        when (result) {
            is Result.Success -> {
                callback(result.get())
            }
            // A missing shared assessment (404) is not reported
            is Result.Failure -> if (result.getException().response.statusCode != 404) handleAPIError(result.getException())
        }
    }

    /**
     * The server reply is parsed into a SharedAssessmentResponse, but the offline save uses the
     * argument, so the local copy is exactly what was sent.
     */
    override fun saveSharedStaffAssessment(response: SharedAssessmentResponse, callback: () -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().saveSharedStaffAssessment(response).response(object : ResponseDeserializable<SharedAssessmentResponse> {
            override fun deserialize(reader: Reader): SharedAssessmentResponse? {
                return gson.fromJson(reader, object : TypeToken<SharedAssessmentResponse>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> { offline.saveSharedStaffAssessment(response) { callback() } }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Reads one comment record chosen by learner, staff, franchisee, assessment, age group and
     * archive; not cached offline.
     */
    override fun getAssessmentComment(learner_id: String, staff_id: String, franchisee_id: String, assessmentId: Int, ageGroupId: Int, archiveId: Int, callback: (AssessmentComments) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getAssessmentComment(learner_id, staff_id, franchisee_id, assessmentId, ageGroupId, archiveId).response(object : ResponseDeserializable<AssessmentComments> {
            override fun deserialize(reader: Reader): AssessmentComments? {
                return gson.fromJson(reader, object : TypeToken<AssessmentComments>(){}.type)
            }
        })
        // On a 400 the callback does not run either, so the caller learns of the failure only by
        // not being called back.
        when (result) {
            is Result.Success -> {
                callback(result.get())
            }
            // A 400 response is not reported
            is Result.Failure -> if (result.getException().response.statusCode != 400) handleAPIError(result.getException())
        }
    }

    /**
     * The comment is saved on the server first, then offline under the same assessmentId; as with
     * the shared staff save, the parsed reply is not what gets stored.
     */
    override fun saveAssessmentComment(comment: AssessmentComments, assessmentId: Int, callback: () -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().saveAssessmentComment(comment, assessmentId).response(object : ResponseDeserializable<AssessmentComments> {
            override fun deserialize(reader: Reader): AssessmentComments? {
                return gson.fromJson(reader, object : TypeToken<AssessmentComments>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                offline.saveAssessmentComment(comment, assessmentId) { callback() }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Unlike the other caching reads, the offline store gets an empty completion and the callback
     * runs right after the store call returns, without waiting for that completion.
     */
    override fun getCompetenciesLearnerAssessmentQuestions(ageGroupId: Int, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getCompetenciesLearnerAssessmentQuestions(ageGroupId, assessmentId).response(object : ResponseDeserializable<List<AssessmentQuestion>> {
            override fun deserialize(reader: Reader): List<AssessmentQuestion>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentQuestion>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val questions = result.get()
                offline.getCompetenciesLearnerAssessmentQuestionsSet(questions, ageGroupId, assessmentId) {}
                callback(questions)
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Competencies responses for one age group are saved offline under ageGroupId before the
     * caller receives them.
     */
    override fun getCompetenciesLearnerAssessmentResponses(ageGroupId: Int, assessmentId: Int?, archiveId: Int?, learnerIds: List<String>, callback: (List<AssessmentResponse>) -> Unit) {
        val gson = Gson()
        val (_, _, result) = AssessmentService().getCompetenciesLearnerAssessmentResponses(ageGroupId, assessmentId, archiveId, learnerIds).response(object : ResponseDeserializable<List<AssessmentResponse>> {
            override fun deserialize(reader: Reader): List<AssessmentResponse>? {
                return gson.fromJson(reader, object : TypeToken<List<AssessmentResponse>>(){}.type)
            }
        })
        when (result) {
            is Result.Success -> {
                val responses = result.get()
                offline.saveCompetenciesLearnerAssessmentResponse(ageGroupId, responses) { callback(responses) }
            }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Server-then-local save matching saveLearnerAssessmentResponse, but using the competencies
     * endpoint and offline store.
     */
    override fun saveCompetenciesLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit) {
        val (_, _, result) = AssessmentService().storeCompetenciesLearnerAssessmentResponses(ageGroupId, responses).responseString()
        when (result) {
            is Result.Success -> { offline.saveCompetenciesLearnerAssessmentResponse(ageGroupId, responses) { callback() } }
            is Result.Failure -> handleAPIError(result.getException())
        }
    }

    /**
     * Single error path for every request here: shows the Fuel error through showAPIError with
     * this repository's context, which may be null.
     */
    private fun handleAPIError(ex: FuelError) = showAPIError(context, ex)
}
