/*
 * Caches assessment areas, questions, responses, shared staff responses, comments and basket items
 * in local SQLite tables, and serves them through the offline side of IAssessmentRepository. The
 * internal set and store methods fill the area, question and basket tables. The save overrides
 * write answers, and each saved row carries an offline flag taken from the connectivity state at
 * the moment of writing. The read overrides select rows by type, age group or teacher id, decode
 * each data_row and filter some of them in memory by area, learner or staff id before calling
 * back. Callbacks run on the calling thread, while errors are posted as toasts to the UI thread,
 * which needs context to be an Activity.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.io.use

import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.isNotConnected
import za.org.zalvatro.common.android.showOnlineOnlyConfirmation
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.ArchiveInfo
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse
import za.org.zalvatro.data.sqlite.LocalDB

/**
 * SQLite-backed repository. Every table keeps the whole model as Gson JSON in data_row, plus a few
 * copied columns used for lookup and delete. Each call opens its own database, and each read its
 * cursor, and closes them before returning. On failure, the public methods send the exception to
 * handleAPIError and never invoke the callback.
 */
class AssessmentRepositoryOffline(
    private val context: Context?
) : IAssessmentRepository {

    /**
     * Picks the areas of one assessment type. The bound argument is the string form of
     * templateId.apply(), the same value getAssessmentAreasSet writes into assessment_type_id, so
     * reads only match rows stored for that type.
     */
    override fun getAssessmentAreas(templateId: AssessmentType, callback: (List<AssessmentArea>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM assessment_areas WHERE assessment_type_id=?",
                arrayOf(templateId.apply().toString())
            )
            val data = mutableListOf<AssessmentArea>()
            // moveToFirst is false on an empty result, so no rows gives an empty list rather than
            // skipping the callback.
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    // Only data_row is decoded; the copied columns serve the WHERE clause and
                    // never feed the returned model.
                    data.add(Gson().fromJson(json, AssessmentArea::class.java))
                } while (cursor.moveToNext())
            }
            // The callback runs inside the try, so an exception thrown by the caller's own
            // callback is also caught and shown through handleAPIError.
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            // The cursor is closed before the database; it is null here only when rawQuery itself
            // threw.
            cursor?.close()
            db.close()
        }
    }

    /**
     * Shows the online-only confirmation on the Activity and stores nothing. The callback is never
     * invoked, and context must be an Activity for the cast to succeed.
     */
    override fun saveAssessmentResponse(
        userId: Int,
        templateId: Int,
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        // There is no local table for these answers: the page works online only.
        (context as Activity).showOnlineOnlyConfirmation()
    }

    override fun getAssessmentQuestions(
        templateId: Int?,
        areaId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        // Always answers with an empty list at once, whatever the arguments.
        callback(listOf())
    }

    override fun getAssessmentResponses(
        schoolId: Int?,
        templateId: Int?,
        areaId: Int?,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        // Always answers with an empty list at once, whatever the arguments.
        callback(listOf())
    }

    /**
     * Has an empty body, so callback is never invoked.
     */
    override fun prepareLearnersAssessment(
        schoolId: Int,
        assessmentTypeId: Int,
        callback: () -> Unit,
    ) {

    }

    /**
     * Same read as getAssessmentAreas with the type fixed to AssessmentType.LEARNER.
     */
    override fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM assessment_areas WHERE assessment_type_id=?",
                arrayOf(AssessmentType.LEARNER.apply().toString())
            )
            val data = mutableListOf<AssessmentArea>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentArea::class.java))
                } while (cursor.moveToNext())
            }
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Reads every question cached for one age group and narrows them by area in memory, because
     * the query binds only age_group_id.
     */
    override fun getLearnerAssessmentQuestions(
        ageGroupId: Int,
        areaId: Int?,
        assessmentId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM assessment_questions WHERE age_group_id=?",
                arrayOf(ageGroupId.toString())
            )
            val result = mutableListOf<AssessmentQuestion>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    result.add(Gson().fromJson(json, AssessmentQuestion::class.java))
                } while (cursor.moveToNext())
            }

            // With areaId = 3 only questions whose development_area_id is 3 are kept; a null
            // areaId keeps every question of the age group.
            callback(result.filter {
                areaId == null || it.development_area_id == areaId
            })
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Reads the questions of several age groups in one query and applies no area filter.
     */
    override fun getLearnerAssessmentQuestions(
        ageGroupIds: List<Int>,
        assessmentId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // One placeholder per age group id
            val query = "SELECT * FROM assessment_questions WHERE age_group_id IN (${
                ageGroupIds.joinToString { "?" }
            })"
            // For ageGroupIds [2, 5] the SQL ends in "IN (?, ?)" and the arguments are ["2", "5"],
            // so the placeholders and values always line up one to one.
            cursor = db.rawQuery(query, ageGroupIds.map { it.toString() }.toTypedArray())
            val data = mutableListOf<AssessmentQuestion>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentQuestion::class.java))
                } while (cursor.moveToNext())
            }
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Loads all learner responses for the age group, then keeps only those that pass both
     * in-memory filters.
     */
    override fun getLearnerAssessmentResponses(
        ageGroupId: Int,
        areaId: Int?,
        assessmentId: Int?,
        archiveId: Int?,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM assessment_responses WHERE age_group_id=?",
                arrayOf(ageGroupId.toString())
            )
            val result = mutableListOf<AssessmentResponse>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    result.add(Gson().fromJson(json, AssessmentResponse::class.java))
                } while (cursor.moveToNext())
            }

            // Each filter is skipped when its input is empty. With areaId null and learnerIds
            // ["L1"], only L1's answers across every area pass; with areaId 4 and an empty list,
            // every learner's answers in area 4 pass.
            callback(result.filter {
                (areaId == null || it.development_area_id == areaId) &&
                        (learnerIds.isEmpty() || it.learner_id in learnerIds)
            })
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Multi-age-group form of the learner response read. It binds one placeholder per id, as the
     * question read above does, and filters nothing by area or learner.
     */
    override fun getLearnerAssessmentResponses(
        ageGroupIds: List<Int>,
        assessmentId: Int?,
        archiveId: Int?,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // One placeholder per age group id
            val query = "SELECT * FROM assessment_responses WHERE age_group_id IN " +
                    "(${
                    ageGroupIds.joinToString { "?" }
                    })"
            // As above, ids [1, 2, 3] bind "1", "2", "3" to three placeholders in order.
            cursor = db.rawQuery(query, ageGroupIds.map { it.toString() }.toTypedArray())
            val data = mutableListOf<AssessmentResponse>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentResponse::class.java))
                } while (cursor.moveToNext())
            }
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Upserts learner answers. Each one first deletes any row with the same age group, learner and
     * question, then inserts a fresh row, so at most one row per key is left after the save.
     */
    override fun saveLearnerAssessmentResponse(
        ageGroupId: Int,
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase
        try {
            // All deletes and inserts share one transaction, so either the whole list is written
            // or none of it is.
            db.beginTransaction()
            try {
                responses.forEach {
                    // learner_id and question_id are matched through their toString forms, while
                    // the row below stores them through ContentValues. Both sides must keep
                    // producing the same text for the delete to find earlier rows.
                    db.delete("assessment_responses", "age_group_id=? and learner_id=? and question_id=?", arrayOf(
                        ageGroupId.toString(),
                        it.learner_id.toString(),
                        it.question_id.toString()
                    ))

                    val values = ContentValues()
                    values.put("question_id", it.question_id)
                    // ageGroupId comes from the argument rather than the response, so every
                    // response in the list is filed under that one age group.
                    values.put("age_group_id", ageGroupId)
                    values.put("learner_id", it.learner_id)
                    // The flag is the toInt form of context.isNotConnected(), and 0 when context
                    // is null. Because it is read for each row at write time, it records the
                    // connection state when the save happened.
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))

                    db.insert("assessment_responses", null, values)
                }

                // Without this call, endTransaction rolls back every delete and insert made in the
                // loop.
                db.setTransactionSuccessful()
            } finally {
                // endTransaction runs even when the loop throws; the exception then reaches the
                // outer catch and the callback is skipped.
                db.endTransaction()
            }

            // Called only after the transaction has ended, so the caller sees the committed rows.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Same read as getAssessmentAreas with the type fixed to AssessmentType.TEACHER.
     */
    override fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(
                "SELECT * FROM assessment_areas WHERE assessment_type_id=?",
                arrayOf(AssessmentType.TEACHER.apply().toString())
            )
            val data = mutableListOf<AssessmentArea>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentArea::class.java))
                } while (cursor.moveToNext())
            }
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Staff questions are the rows with no age group. getStaffAssessmentQuestionsSet writes them
     * without an age_group_id, which keeps them apart from the learner questions in the same
     * table.
     */
    override fun getStaffAssessmentQuestions(
        areaId: Int?,
        assessmentId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // The query binds no arguments, so every staff question is loaded and the area filter
            // below narrows the list.
            cursor = db.rawQuery("SELECT * FROM assessment_questions WHERE age_group_id is null", null)
            val result = mutableListOf<AssessmentQuestion>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    result.add(Gson().fromJson(json, AssessmentQuestion::class.java))
                } while (cursor.moveToNext())
            }

            callback(result.filter {
                areaId == null || it.development_area_id == areaId
            })
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Staff answers share assessment_responses with learner answers and are told apart by a null
     * age_group_id, the way saveStaffAssessmentResponse stores them.
     */
    override fun getStaffAssessmentResponses(
        areaId: Int?,
        assessmentId: Int?,
        archiveId: Int?,
        staffIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("SELECT * FROM assessment_responses WHERE age_group_id is null", null)
            val result = mutableListOf<AssessmentResponse>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    result.add(Gson().fromJson(json, AssessmentResponse::class.java))
                } while (cursor.moveToNext())
            }

            // An empty staffIds list keeps the answers of every staff member. Otherwise staff_id
            // must be in the list, and the area filter is applied alongside it.
            callback(result.filter {
                (areaId == null || it.development_area_id == areaId) &&
                        (staffIds.isEmpty() || it.staff_id in staffIds)
            })
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Upserts staff answers keyed by staff and question, within one transaction, as
     * saveLearnerAssessmentResponse does for learners.
     */
    override fun saveStaffAssessmentResponse(
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase

        try {
            db.beginTransaction()
            try {
                responses.forEach {

                    // The age_group_id is null condition keeps this delete from touching a learner
                    // row that happens to share a question_id.
                    db.delete("assessment_responses", "age_group_id is null and staff_id=? and question_id=?", arrayOf(
                        it.staff_id.toString(),
                        it.question_id.toString()
                    ))
                    val values = ContentValues()
                    values.put("question_id", it.question_id)
                    // age_group_id is left out, so it stays null and the row matches the staff
                    // reads.
                    values.put("staff_id", it.staff_id)
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))
                    db.insert("assessment_responses", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Has an empty body, so callback is never invoked.
     */
    override fun archiveLearnerAssessments(schoolId: Int, callback: () -> Unit) {

    }

    override fun getArchiveList(
        learnerId: String,
        callback: (List<ArchiveInfo>) -> Unit
    ) {
        // Always answers with an empty list at once.
        callback(listOf())
    }

    /**
     * Has an empty body, so callback is never invoked.
     */
    override fun archiveTeacherAssessments(schoolId: Int, callback: () -> Unit) {

    }

    override fun getTeacherArchiveList(
        staffId: String,
        callback: (List<ArchiveInfo>) -> Unit
    ) {
        // Always answers with an empty list at once.
        callback(listOf())
    }

    /**
     * Replaces the whole cached area set of one assessment type. Every row of that type is deleted
     * before the new list is inserted, so an empty data list leaves the type with no areas.
     */
    internal fun getAssessmentAreasSet(data: List<AssessmentArea>, assessmentType: AssessmentType, callback: () -> Unit) {
        // use closes the database when the block ends. There is no catch here, so a failure rolls
        // the transaction back and the exception propagates to the caller instead of reaching
        // handleAPIError.
        LocalDB(context).writableDatabase.use {
            it.beginTransaction()
            try {
                it.delete("assessment_areas", "assessment_type_id=?", arrayOf(assessmentType.apply().toString()))
                for (area in data) {
                    val values = ContentValues()
                    values.put("development_area_id", area.development_area_id)
                    // The same apply() value is used for the delete above and for the reads, so a
                    // stored row matches them only when these stay in step.
                    values.put("assessment_type_id", assessmentType.apply())
                    values.put("data_row", Gson().toJson(area))
                    it.insert("assessment_areas", null, values)
                }
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()
            }
            // Invoked inside use after the commit, before the database is closed.
            callback()
        }
    }

    /**
     * Merges questions into the cache for one age group. Only rows with the same age group, area
     * and question id are replaced, so cached questions that are missing from data are kept.
     */
    internal fun getLearnerAssessmentQuestionsSet(data: List<AssessmentQuestion>, ageGroupId: Int, assessmentId: Int?, callback: () -> Unit) {
        LocalDB(context).writableDatabase.use {
            it.beginTransaction()
            try {
                for (question in data) {
                    // The key includes development_area_id, so the same question_id stored under
                    // two areas gives two separate rows.
                    it.delete("assessment_questions", "age_group_id=? and development_area_id=? and question_id=?", arrayOf(
                        ageGroupId.toString(),
                        question.development_area_id.toString(),
                        question.question_id.toString()
                    ))
                    val values = ContentValues()
                    values.put("question_id", question.question_id)
                    values.put("development_area_id", question.development_area_id)
                    values.put("age_group_id", ageGroupId)
                    values.put("data_row", Gson().toJson(question))
                    it.insert("assessment_questions", null, values)
                }
                // Marks the batch committed; if any delete or insert throws, the exception skips
                // this call and endTransaction rolls the whole batch back.
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()
            }
            callback()
        }
    }

    /**
     * Merges competency questions keyed by age group and question id only, with no area. Unlike
     * the other set methods, it catches failures and passes them to handleAPIError.
     */
    internal fun getCompetenciesLearnerAssessmentQuestionsSet(data: List<AssessmentQuestion>, ageGroupId: Int, assessmentId: Int?, callback: () -> Unit) {
        val db = LocalDB(context).writableDatabase
        try {
            // use closes the database at the end of the block, and the outer finally calls close
            // on it again.
            db.use {
                it.beginTransaction()
                try {
                    for (question in data) {
                        // Rows are matched on age group and question id, so one incoming question
                        // replaces exactly the cached row with that pair.
                        it.delete("assessment_competencies_questions", "age_group_id=?   and question_id=?", arrayOf(
                            ageGroupId.toString(),
                            question.question_id.toString()
                        ))
                        val values = ContentValues()
                        values.put("question_id", question.question_id)
                        values.put("age_group_id", ageGroupId)
                        values.put("data_row", Gson().toJson(question))
                        it.insert("assessment_competencies_questions", null, values)
                    }
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
                // Runs only after the transaction commits; a failure before this point goes to the
                // catch below, and the callback is not invoked.
                callback()
            }
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Merges staff questions, which have no age group, keyed by area and question id. As in the
     * learner version, cached questions missing from data are kept, and exceptions propagate to
     * the caller.
     */
    internal fun getStaffAssessmentQuestionsSet(data: List<AssessmentQuestion>, callback: () -> Unit) {
        LocalDB(context).writableDatabase.use {
            it.beginTransaction()
            try {
                for (question in data) {
                    // The age_group_id is null condition limits the delete to staff questions, so
                    // a learner question with the same area and question id survives.
                    it.delete("assessment_questions", "age_group_id is null and development_area_id=? and question_id=?", arrayOf(
                        question.development_area_id.toString(),
                        question.question_id.toString()
                    ))
                    val values = ContentValues()
                    values.put("question_id", question.question_id)
                    values.put("development_area_id", question.development_area_id)
                    // No age_group_id is written, so the row keeps the null that
                    // getStaffAssessmentQuestions selects on.
                    values.put("data_row", Gson().toJson(question))
                    it.insert("assessment_questions", null, values)
                }
                it.setTransactionSuccessful()
            } finally {
                it.endTransaction()
            }
            callback()
        }
    }

    /**
     * Reads the shared responses stored for one teacher. saveSharedStaffAssessment keeps a single
     * row per teacher_id, so the list usually holds at most one entry.
     */
    override fun getSharedStaffAssessmentResponse(
        staffId: String,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // staffId is bound directly as the teacher_id value, while the save side stores
            // response.teacher_id. The two must agree for a saved row to be found.
            cursor = db.rawQuery(
                "SELECT * FROM assessment_responses_shared WHERE teacher_id=?",
                arrayOf(staffId)
            )
            val data = mutableListOf<AssessmentResponse>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    // The row was written from a SharedAssessmentResponse but is decoded here as
                    // AssessmentResponse, so only the fields with matching names are filled.
                    data.add(Gson().fromJson(json, AssessmentResponse::class.java))
                } while (cursor.moveToNext())
            }
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Replaces the shared response of one teacher: the old row is deleted and the new one inserted
     * in a single transaction, so a reader never finds two rows for that teacher.
     */
    override fun saveSharedStaffAssessment(
        response: SharedAssessmentResponse,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase
        try {
            db.beginTransaction()
            try {
                // Matched through teacher_id's toString form, the same text used by
                // getSharedStaffAssessmentResponse.
                db.delete("assessment_responses_shared", "teacher_id=?",
                    arrayOf(response.teacher_id.toString())
                )

                val values = ContentValues()
                values.put("teacher_id", response.teacher_id)
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                values.put("data_row", Gson().toJson(response))

                db.insert("assessment_responses_shared", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Runs only after the delete and insert have committed; on a failure the transaction
            // rolls back and the callback is skipped.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }


    /**
     * Looks up comments by a single id and ignores assessmentId, ageGroupId and archiveId in the
     * query.
     */
    override fun getAssessmentComment(learner_id: String, staff_id: String, franchisee_id: String,  assessmentId: Int, ageGroupId: Int, archiveId: Int, callback: (AssessmentComments) -> Unit) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // Franchisee id takes precedence over staff id, which takes precedence over learner id
            val (query, args) = when {
                franchisee_id.isNotEmpty() -> "SELECT * FROM comments WHERE franchisee_id=?" to arrayOf(franchisee_id)
                staff_id.isNotEmpty() -> "SELECT * FROM comments WHERE staff_id=?" to arrayOf(staff_id)
                // With franchisee_id "" and staff_id "S1", the staff_id branch is taken, and
                // learner_id is not used even when it is set.
                learner_id.isNotEmpty() -> "SELECT * FROM comments WHERE learner_id=?" to arrayOf(learner_id)
                else -> "" to null
            }
            cursor = db.rawQuery(query, args)
            // A default AssessmentComments is returned when no row matches.
            var comments = AssessmentComments()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    // Each row overwrites comments, so when several rows match, only the last one
                    // the cursor returns reaches the callback.
                    comments = Gson().fromJson(json, AssessmentComments::class.java)
                } while (cursor.moveToNext())
            }
            callback(comments)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Appends a comment row without deleting earlier ones, so each save adds a row;
     * getAssessmentComment then reports only the last matching row the cursor returns.
     */
    override fun saveAssessmentComment(
        comment: AssessmentComments,
        assessmentId: Int,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase
        try {
            db.beginTransaction()
            try {
                val values = ContentValues()
                // learner_id and staff_id are stored as their toString forms and franchisee_id as
                // it is; the reads compare them against plain string arguments.
                values.put("learner_id", comment.learner_id.toString())
                values.put("staff_id", comment.staff_id.toString())
                values.put("franchisee_id", comment.franchisee_id)
                values.put("assessment_id", assessmentId)
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                values.put("data_row", Gson().toJson(comment))

                // The single insert is wrapped in a transaction so the commit and rollback path
                // matches the other save methods.
                db.insert("comments", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Called once the insert has been committed; if an exception is thrown before this
            // point, the catch shows it and the callback is skipped.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }


    // MARK: - ASSESSMENT COMPETENCIES
    override fun getCompetenciesLearnerAssessmentQuestions(
        ageGroupId: Int,
        assessmentId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    ) {
        // Reads the competency questions of one age group from their own table, which is filled by
        // getCompetenciesLearnerAssessmentQuestionsSet. No area filter is applied.
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // Only the age group is bound, so every cached competency question for it is returned.
            cursor = db.rawQuery(
                "SELECT * FROM assessment_competencies_questions WHERE age_group_id=?",
                arrayOf(ageGroupId.toString())
            )
            val data = mutableListOf<AssessmentQuestion>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentQuestion::class.java))
                } while (cursor.moveToNext())
            }
            // The full list goes to the callback without any in-memory filtering, unlike the
            // learner question read.
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Reads competency answers for one age group; the only in-memory filter is on learner ids.
     */
    override fun getCompetenciesLearnerAssessmentResponses(
        ageGroupId: Int,
        assessmentId: Int?,
        archiveId: Int?,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    ) {
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // The query binds only the age group, so learner filtering happens after decoding.
            cursor = db.rawQuery(
                "SELECT * FROM assessment_competencies_responses WHERE age_group_id=?",
                arrayOf(ageGroupId.toString())
            )
            val data = mutableListOf<AssessmentResponse>()
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    data.add(Gson().fromJson(json, AssessmentResponse::class.java))
                } while (cursor.moveToNext())
            }
            // An empty learnerIds list skips the learner filter, as for the other learner responses.
            callback(data.filter { learnerIds.isEmpty() || it.learner_id in learnerIds })
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Upserts competency answers keyed by age group, learner and question, in the same
     * delete-then-insert pattern as saveLearnerAssessmentResponse, but into
     * assessment_competencies_responses.
     */
    override fun saveCompetenciesLearnerAssessmentResponse(
        ageGroupId: Int,
        responses: List<AssessmentResponse>,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase
        try {
            db.beginTransaction()
            try {
                responses.forEach {
                    // Deleting first keeps at most one row per age group, learner and question
                    // after the save.
                    db.delete("assessment_competencies_responses", "age_group_id=? and learner_id=? and question_id=?", arrayOf(
                        ageGroupId.toString(),
                        it.learner_id.toString(),
                        it.question_id.toString()
                    ))

                    val values = ContentValues()
                    values.put("question_id", it.question_id)
                    values.put("age_group_id", ageGroupId)
                    values.put("learner_id", it.learner_id)
                    // The offline flag is read per row, and it is 0 when context is null.
                    values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                    values.put("data_row", Gson().toJson(it))

                    // The insert follows its delete inside the same transaction, so a rollback
                    // restores the earlier answer.
                    db.insert("assessment_competencies_responses", null, values)
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Called once the whole batch has been committed; on a failure the transaction rolls
            // back and the callback is skipped.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }


    // MARK: - ASSESSMENT BASKETS
    override fun getBasketAssessmentItems(
        schoolId: Int,
        ageGroupId: Int,
        callback: (List<BasketItem>) -> Unit
    ) {
        // Reads basket items by age group only, so items for any school come back.
        val db = LocalDB(context).readableDatabase
        var cursor: Cursor? = null
        try {
            // Each row holds a whole list, and storeBasketAssessmentItems keeps one row per age
            // group.
            cursor = db.rawQuery(
                "SELECT * FROM assessment_basket WHERE age_group_id=?",
                arrayOf(ageGroupId.toString())
            )
            val data = mutableListOf<BasketItem>()
            // The TypeToken keeps the List<BasketItem> element type, which a plain class literal
            // cannot express, so Gson decodes a list of BasketItem.
            val arrayBasketItemType = object : TypeToken<List<BasketItem>>() {}.type
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(cursor.getColumnIndex("data_row"))
                    // addAll flattens the list decoded from each row; with one row per age group,
                    // this is just that stored list.
                    data.addAll(Gson().fromJson<List<BasketItem>>(json, arrayBasketItemType))
                } while (cursor.moveToNext())
            }
            // The callback gets the flattened list, which is empty when no row exists for the age
            // group.
            callback(data)
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            cursor?.close()
            db.close()
        }
    }

    /**
     * Replaces the whole basket for an age group. The old row is deleted and the full list is
     * stored as one JSON array in a single new row.
     */
    internal fun storeBasketAssessmentItems(
        data: List<BasketItem>,
        ageGroupId: Int,
        callback: () -> Unit
    ) {
        val db = LocalDB(context).writableDatabase
        try {
            db.beginTransaction()
            try {
                // Deleting first keeps exactly one row per age group, which
                // getBasketAssessmentItems relies on when it flattens the rows.
                db.delete("assessment_basket", "age_group_id=?",
                    arrayOf(ageGroupId.toString())
                )

                val values = ContentValues()
                // ageGroupId is stored in its string form, the same text the delete and the read
                // bind as their argument.
                values.put("age_group_id", ageGroupId.toString())
                values.put("offline", context?.isNotConnected()?.toInt() ?: 0)
                // The whole list is serialized into a single JSON array, so an empty list is
                // stored as an empty array instead of no row.
                values.put("data_row", Gson().toJson(data))

                db.insert("assessment_basket", null, values)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Called only after the replacement has been committed; a failure is shown through the
            // catch, and the callback is skipped.
            callback()
        } catch (ex: Exception) {
            handleAPIError(ex)
        } finally {
            db.close()
        }
    }

    /**
     * Logs the exception, turns its message into user messages through Utils.handleAPIError, and
     * shows each one as a long toast.
     */
    private fun handleAPIError(ex: Exception) {
        println(ex)
        // toSafeString gives a string even when the exception has no message.
        val errorMsg = ex.message.toSafeString()
        // One exception can yield several messages, and each of them becomes its own toast.
        val messages = Utils.handleAPIError(errorMsg)

        (context as Activity).runOnUiThread {
            messages.forEach {
                // runOnUiThread lets this be called from a worker thread, because toasts must be
                // shown on the UI thread. The cast requires context to be an Activity.
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
    }
}
