// A small working replacement for the app's REST server, which can't be had: learners and their fees.
package za.org.zalvatro.stubserver

import com.google.gson.JsonObject
import java.time.YearMonth

/** "T" is this month, "L" last month; any other code is no month. */
fun feeMonth(code: String?): YearMonth? = when (code) {
    "T" -> YearMonth.now()
    "L" -> YearMonth.now().minusMonths(1)
    else -> null
}

fun SeedState.isPaid(learnerId: String?, month: YearMonth) = payments.any { it.s("learner_id") == learnerId && it.s("fee_month") == month.toString() }

/** A Learner as the app reads it, with its age group, class and fee state for [month]. */
fun SeedState.learnerJson(learner: JsonObject, month: YearMonth = YearMonth.now()): JsonObject = learner.deepCopy().apply {
    val ageGroup = lists.getAsJsonArray("ageGroups").objects().find { it.s("id") == learner.s("age_group_id") }
    val classInfo = classes.find { it.s("id") == learner.s("class_id") }
    val paid = isPaid(learner.s("id"), month)
    add("age_group", ageGroup)
    add("class_info", classInfo?.let { jsonOf("id" to it.s("id"), "name" to it.s("name")) })
    addProperty("effective_fee_date", month.atDay(1).toString())
    addProperty("fee_indicator", if (paid) 1 else 0)
    addProperty("fee_due", if (paid) 0 else 1)
}

/** The school's learners that fit the search, age group and class of the query. */
fun SeedState.findLearners(r: Request): List<JsonObject> {
    val search = r.query("search")
    return learners.filter {
        it.s("school_id") == r.param("S") &&
            (search == null || "${it.s("first_name")} ${it.s("last_name")}".contains(search, ignoreCase = true)) &&
            (r.query("age_group_id") ?: it.s("age_group_id")) == it.s("age_group_id") &&
            (r.query("class_id") ?: it.s("class_id")) == it.s("class_id")
    }
}

fun StubServer.learnerRoutes(): List<Route> = listOf(
    Route("GET", "/schools/{S}/learners") { r ->
        ok(state.findLearners(r).map { state.learnerJson(it) })
    },
    Route("GET", "/schools/{S}/learners/outstanding") { r ->
        val month = feeMonth(r.query("month") ?: "T") ?: return@Route error(400, "month must be T or L")
        ok(state.findLearners(r).map { state.learnerJson(it, month) })
    },
    Route("POST", "/schools/{S}/learner-fees") { r ->
        for (posted in r.json().asJsonArray.objects()) {
            val month = feeMonth(posted.s("effective_fee_date"))
            val learner = state.learner(posted.s("id").toString())
            if (posted.int("fee_indicator") != 1 || month == null || learner == null || state.isPaid(learner.s("id"), month)) continue
            state.payments.add(jsonOf(
                "learner_id" to learner.s("id"),
                "fee_month" to month.toString(),
                "amount_paid" to posted.int("fee"),
                "amount_discounted" to 0,
                "fee" to learner.int("fee"),
                "received_on_date" to today()))
        }
        ok(jsonOf())
    },
    Route("GET", "/schools/{S}/learners/{L}/payment-records") { r ->
        val learner = state.learner(r.param("L")) ?: return@Route error(404, "Learner not found")
        val records = state.payments.filter { it.s("learner_id") == r.param("L") }
        val due = if (state.isPaid(r.param("L"), YearMonth.now())) 0 else learner.int("fee") ?: 0
        ok(jsonOf("payment_records" to records, "amount_due" to due))
    },
    Route("GET", "/schools/{S}/learners/{L}") { r ->
        val learner = state.learner(r.param("L"))?.takeIf { it.s("school_id") == r.param("S") } ?: return@Route error(404, "Learner not found")
        ok(state.learnerJson(learner))
    },
    Route("GET", "/parents/{id}/learners") { r ->
        ok(state.learners.filter { l -> l.getAsJsonArray("caregivers")?.objects().orEmpty().any { it.s("user_id") == r.param("id") } }
            .map { state.learnerJson(it) })
    }
)
