// A small working replacement for the app's REST server, which can't be had: its in-memory state, seeded from seed.json.
package za.org.zalvatro.stubserver

import com.google.gson.JsonObject

class SeedState(private val seed: JsonObject) {
    private fun list(key: String): MutableList<JsonObject> = seed.getAsJsonArray(key)?.objects() ?: ArrayList()

    val users = list("users")
    val staff = list("staff")
    val schools = list("schools")
    val franchisees = list("franchisees")
    val learners = list("learners")
    val payments = list("payments")
    val classes = list("classes")
    val templates = list("templates")
    /** The reference lists of GET /schools/{S}/data-lists, by their DataLists names. */
    val lists: JsonObject = seed.getAsJsonObject("lists")
    val areas = list("areas")
    val questions = list("questions")
    val archives = list("archives")
    val archivedAnswers = list("archived_answers")
    val comments = list("comments")
    val curriculum = list("curriculum")
    val resources: JsonObject = seed.getAsJsonObject("resources")

    val learnerAnswers = ArrayList<JsonObject>()
    val competencyAnswers = ArrayList<JsonObject>()
    val staffAnswers = ArrayList<JsonObject>()
    val checklistAnswers = ArrayList<JsonObject>()
    val shares = ArrayList<JsonObject>()
    val registrations = ArrayList<JsonObject>()
    /** "schoolId/curriculumId" of each week a school marked complete. */
    val completedCurriculum = HashSet<String>()
    val tokens = HashMap<String, Int>()
    val documents = HashMap<String, ByteArray>()
    /** The emails POST /auto-load was called with, in order. */
    val autoLoadEmails = ArrayList<String>()

    fun user(id: Int?) = users.find { it.int("id") == id }
    fun userByEmail(email: String?) = users.find { it.s("email").equals(email, ignoreCase = true) }
    fun school(id: String) = schools.find { it.s("id") == id }
    fun learner(id: String) = learners.find { it.s("id") == id }
    fun question(id: String?) = questions.find { it.s("question_id") == id }
    fun area(id: String?) = areas.find { it.s("development_area_id") == id }

    /** The user as the app reads it: no password, and school_staff from the staff row the user names, if any. */
    fun userJson(user: JsonObject): JsonObject = user.deepCopy().apply {
        remove("password")
        val row = staff.find { it.s("id") == user.s("school_staff_id") }
        add("school_staff", row?.let { jsonOf("id" to it.s("id"), "school_id" to it.int("school_id")) })
    }

    fun isCompetency(answer: JsonObject) = area(question(answer.s("question_id"))?.s("development_area_id"))
        ?.s("development_area_name").equals("competencies", ignoreCase = true)

    /** An AssessmentQuestion of this seeded question. */
    fun questionJson(question: JsonObject, ageGroupId: Int?) = jsonOf(
        "age_group_id" to ageGroupId,
        "development_area_id" to question.int("development_area_id"),
        "development_area_name" to area(question.s("development_area_id"))?.s("development_area_name"),
        "question_id" to question.int("question_id"),
        "question_text" to question.s("question_text"),
        "answer_type" to question.s("answer_type"))

    /** An AssessmentResponse: [answer] with the question's area, text and answer type filled in. */
    fun answerJson(answer: JsonObject): JsonObject = answer.deepCopy().apply {
        val question = question(answer.s("question_id")) ?: return@apply
        addProperty("development_area_id", question.int("development_area_id"))
        addProperty("development_area", area(question.s("development_area_id"))?.s("development_area_name"))
        addProperty("question_text", question.s("question_text"))
        addProperty("answer_type", question.s("answer_type"))
    }
}
