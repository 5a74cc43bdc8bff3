package za.org.zalvatro.data.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The offline store, "meerkat.db". Each table keeps the model as JSON in data_row, plus the columns
 * used to find and delete rows. Queries bind their values as strings, so numeric ids are INTEGER
 * (numeric affinity makes '5' match 5) and learner, staff and teacher ids are TEXT.
 */
class LocalDB(context: Context?) : SQLiteOpenHelper(context, "meerkat.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE assessment_areas (development_area_id INTEGER, assessment_type_id INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_questions (question_id INTEGER, development_area_id INTEGER, age_group_id INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_competencies_questions (question_id INTEGER, age_group_id INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_responses (question_id INTEGER, age_group_id INTEGER, learner_id TEXT, staff_id TEXT, offline INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_competencies_responses (question_id INTEGER, age_group_id INTEGER, learner_id TEXT, offline INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_responses_shared (teacher_id TEXT, offline INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE comments (learner_id TEXT, staff_id TEXT, franchisee_id TEXT, assessment_id INTEGER, offline INTEGER, data_row TEXT)")
        db.execSQL("CREATE TABLE assessment_basket (age_group_id INTEGER, offline INTEGER, data_row TEXT)")
    }

    /**
     * There is only version 1 so far.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
