// A small working replacement for the app's REST server, which can't be had: the assessment endpoints that AssessmentService builds.
package za.org.zalvatro.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Whether the seeded list under [key] holds [value]. */
private fun JsonObject.listHas(key: String, value: String?) = getAsJsonArray(key)?.any { it.asString == value } == true

/** Stores each posted answer, replacing an earlier one with the same [keys]. */
private fun store(into: MutableList<JsonObject>, posted: JsonArray, keys: List<String>, extra: JsonObject.() -> Unit = {}) {
    for (answer in posted.objects()) {
        answer.extra()
        answer.addProperty("created_at", now())
        into.removeAll { old -> keys.all { old.s(it) == answer.s(it) } }
        into.add(answer)
    }
}

/**
 * The answers of the people listed in [ids] (comma-joined) under [who]: the current ones, or those of
 * the archive in the query's archive_id when it is above 0.
 */
private fun StubServer.answers(r: Request, current: List<JsonObject>, who: String, ids: String?, keep: (JsonObject) -> Boolean = { true }): Response {
    val archiveId = r.query("archive_id")?.toInt() ?: 0
    val rows = if (archiveId > 0) state.archivedAnswers.filter { it.int("archive_id") == archiveId } else current
    val people = ids.orEmpty().split(",")
    val area = r.query("development_area_id")
    return ok(rows.map { state.answerJson(it) }.filter {
        it.s(who) in people && (area == null || it.s("development_area_id") == area) && keep(it)
    })
}

/** The seeded questions that [keep] accepts, of [area] when one is given. */
private fun StubServer.seededQuestions(area: String?, keep: (JsonObject) -> Boolean) =
    state.questions.filter { keep(it) && (area == null || it.s("development_area_id") == area) }

private fun StubServer.questions(ageGroupId: Int?, area: String?, keep: (JsonObject) -> Boolean) =
    ok(seededQuestions(area, keep).map { state.questionJson(it, ageGroupId) })

fun StubServer.assessmentRoutes(): List<Route> = listOf(
    Route("GET", "/assessment/questions") { r ->
        questions(null, r.query("development_area")) { it.listHas("template_types", "2") }
    },
    Route("GET", "/assessment/responses") { r ->
        answers(r, state.staffAnswers, "staff_id", r.query("staffs"))
    },
    Route("POST", "/assessment/responses") { r ->
        store(state.staffAnswers, r.json().asJsonArray, listOf("staff_id", "question_id"))
        ok(jsonOf())
    },
    Route("GET", "/assessment/{type}") { r ->
        val template = state.templates.find { it.s("id") == r.param("type") }
        ok(state.areas.filter { it.listHas("template_types", r.param("type")) }.map {
            jsonOf("development_area_id" to it.int("development_area_id"), "development_area_name" to it.s("development_area_name"),
                "template_type_id" to template?.int("id"), "template_name" to template?.s("name"))
        })
    },
    Route("GET", "/assessment/age-group/{ag}/questions") { r ->
        val ag = r.param("ag")
        questions(ag.toInt(), r.query("development_area_id")) { it.listHas("age_group_ids", ag) && !state.isCompetency(it) }
    },
    Route("GET", "/assessment/age-group/{ag}/competencies") { r ->
        val ag = r.param("ag")
        questions(ag.toInt(), null) { it.listHas("age_group_ids", ag) && state.isCompetency(it) }
    },
    Route("GET", "/assessment/age-group/{ag}/responses") { r ->
        answers(r, state.learnerAnswers.filter { it.s("age_group_id") == r.param("ag") }, "learner_id", r.query("learners")) { !state.isCompetency(it) }
    },
    Route("POST", "/assessment/age-group/{ag}/responses") { r ->
        store(state.learnerAnswers, r.json().asJsonArray, listOf("age_group_id", "learner_id", "question_id")) { addProperty("age_group_id", r.param("ag").toInt()) }
        ok(jsonOf())
    },
    Route("GET", "/assessment/age-group/{ag}/competencies-responses") { r ->
        answers(r, state.competencyAnswers.filter { it.s("age_group_id") == r.param("ag") }, "learner_id", r.query("learners")) { state.isCompetency(it) }
    },
    Route("POST", "/assessment/age-group/{ag}/competencies-responses") { r ->
        store(state.competencyAnswers, r.json().asJsonArray, listOf("age_group_id", "learner_id", "question_id")) { addProperty("age_group_id", r.param("ag").toInt()) }
        ok(jsonOf())
    },
    Route("GET", "/assessment/template-type/{t}/development-area/{a}") { r ->
        questions(null, r.param("a").takeUnless { it == "0" }) { it.listHas("template_types", r.param("t")) }
    },
    Route("GET", "/responses/school/{s}/template-type/{t}/development-area/{a}") { r ->
        val area = r.param("a").takeUnless { it == "0" }
        // One row per question of the template (and area): the school's stored answer, else a blank one.
        ok(seededQuestions(area) { it.listHas("template_types", r.param("t")) }.map { question ->
            state.answerJson(state.checklistAnswers.find {
                it.s("school_id") == r.param("s") && it.s("template_type") == r.param("t") && it.s("question_id") == question.s("question_id")
            } ?: jsonOf("question_id" to question.int("question_id"), "school_id" to r.param("s"), "response" to "", "response_comment" to "", "marks" to 0))
        })
    },
    Route("POST", "/responses/user/{u}/template-type/{t}") { r ->
        store(state.checklistAnswers, r.json().asJsonArray, listOf("school_id", "template_type", "question_id")) {
            addProperty("template_type", r.param("t").toInt())
            addProperty("user_id", r.param("u").toInt())
        }
        ok(jsonOf())
    },
    Route("GET", "/learners/{id}/archive") { r ->
        ok(state.archives.filter { it.s("learner_id") == r.param("id") })
    },
    Route("GET", "/teachers/{id}/archive") { r ->
        ok(state.archives.filter { it.s("staff_id") == r.param("id") })
    },
    Route("POST", "/share-assessment") { r ->
        val share = r.json().asJsonObject
        share.addProperty("id", state.shares.size + 1)
        share.addProperty("shared_at", now())
        share.addProperty("staff_id", share.s("teacher_id"))
        state.shares.add(share)
        ok(share)
    },
    Route("GET", "/share-assessment") { r ->
        val staffIds = r.query("staffs").orEmpty().split(",")
        val shared = state.shares.filter { it.s("teacher_id") in staffIds }
        if (shared.isEmpty()) error(404, "No shared assessment found") else ok(shared)
    },
    Route("POST", "/assessment-comments/{asmt}") { r ->
        val comment = r.json().asJsonObject
        comment.addProperty("assessment_id", r.param("asmt").toInt())
        if (comment.int("archive_id") == null) comment.addProperty("archive_id", 0)
        val keys = listOf("assessment_id", "archive_id", "learner_id", "staff_id", "age_group_id")
        val old = state.comments.find { c -> keys.all { c.s(it) == comment.s(it) } }
        comment.addProperty("id", comment.int("id") ?: old?.int("id") ?: (state.comments.mapNotNull { it.int("id") }.maxOrNull() ?: 0) + 1)
        old?.let { state.comments.remove(it) }
        state.comments.add(comment)
        ok(comment)
    },
    Route("GET", "/assessment-comments/{asmt}") { r ->
        val filters = mapOf("assessment_id" to r.param("asmt"), "archive_id" to (r.query("archive_id") ?: "0"),
            "age_group_id" to r.query("age_group_id"), "learner_id" to r.query("learner_id"),
            "staff_id" to r.query("staff_id"), "franchisee_id" to r.query("franchisee_id"))
        val comment = state.comments.find { c -> filters.all { (key, value) -> value == null || c.s(key) == value } }
        if (comment == null) error(400, "No comment found") else ok(comment)
    }
)
