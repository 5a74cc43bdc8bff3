// A small working replacement for the app's REST server, which can't be had: schools, franchisee profiles, documents and curriculum.
package za.org.zalvatro.stubserver

import java.net.URLConnection
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The part named [name] of a multipart/form-data body: its file name and bytes. */
fun Request.filePart(name: String): Pair<String, ByteArray>? {
    // ISO-8859-1 maps every byte to one char, so the file bytes come back unchanged.
    val text = String(body, Charsets.ISO_8859_1)
    val boundary = text.substringBefore("\r\n")
    for (part in text.split(boundary)) {
        val head = part.substringBefore("\r\n\r\n")
        if (!head.contains("; name=\"$name\"")) continue
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: name
        return fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
    return null
}

/** A date column: the app's "05-Mar-1980" (date-picker text) is stored as "1980-03-05". */
private fun dateColumn(text: String): String =
    if (text.substringBefore("-").length > 2) text
    else LocalDate.parse(text, DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH)).toString()

/** Stores the uploaded file as a document and its URL in the franchisee's [field]. */
private fun StubServer.upload(r: Request, field: String): Response {
    val franchisee = state.franchisees.find { it.s("id") == r.param("F") } ?: return error(404, "Franchisee not found")
    val (fileName, bytes) = r.filePart("file") ?: return error(422, "The file is required.")
    state.documents[fileName] = bytes
    val url = "$baseUrl/documents/$fileName"
    franchisee.addProperty(field, url)
    return text(url)
}

fun StubServer.schoolRoutes(): List<Route> = listOf(
    Route("GET", "/schools/{S}") { r ->
        state.school(r.param("S"))?.let { ok(it) } ?: error(404, "School not found")
    },
    Route("POST", "/schools/{S}") { r ->
        val old = state.school(r.param("S")) ?: return@Route error(404, "School not found")
        val school = r.json().asJsonObject
        school.addProperty("id", r.param("S").toInt())
        state.schools[state.schools.indexOf(old)] = school
        ok(school)
    },
    Route("GET", "/schools/{S}/learner-count") { r ->
        val learners = state.learners.filter { it.s("school_id") == r.param("S") }
        ok(listOf("Male", "Female").map { gender ->
            val count = learners.count { it.s("gender") == gender }
            jsonOf("gender" to gender, "gender_percent" to if (learners.isEmpty()) 0 else count * 100 / learners.size)
        })
    },
    Route("GET", "/franchisees/{F}") { r ->
        state.franchisees.find { it.s("id") == r.param("F") }?.let { ok(it) } ?: error(404, "Franchisee not found")
    },
    Route("POST", "/franchisees/{F}") { r ->
        val old = state.franchisees.find { it.s("id") == r.param("F") } ?: return@Route error(404, "Franchisee not found")
        val franchisee = r.json().asJsonObject
        franchisee.addProperty("id", r.param("F").toInt())
        franchisee.getAsJsonObject("person")?.let { p -> p.s("date_of_birth")?.let { p.addProperty("date_of_birth", dateColumn(it)) } }
        state.franchisees[state.franchisees.indexOf(old)] = franchisee
        ok(franchisee)
    },
    Route("POST", "/franchisees/{F}/police-clearance") { r -> upload(r, "police_clearance_document") },
    Route("POST", "/franchisees/{F}/signed-contract") { r -> upload(r, "signed_contract") },
    Route("GET", "/documents/{name}") { r ->
        val bytes = state.documents[r.param("name")] ?: return@Route error(404, "Document not found")
        Response(200, bytes, URLConnection.guessContentTypeFromName(r.param("name")) ?: "application/octet-stream")
    },
    Route("GET", "/schools/{S}/curriculum") { r ->
        val ageGroup = r.query("age_group_id")?.takeUnless { it == "0" }
        ok(state.curriculum.filter { ageGroup == null || it.s("age_group_id") == ageGroup }.map {
            it.deepCopy().apply {
                remove("prep")
                addProperty("is_complete", if ("${r.param("S")}/${it.s("id")}" in state.completedCurriculum) 1 else 0)
            }
        })
    },
    Route("POST", "/schools/{S}/curriculum/{cid}/complete") { r ->
        if (state.curriculum.none { it.s("id") == r.param("cid") }) return@Route error(404, "Curriculum not found")
        state.completedCurriculum.add("${r.param("S")}/${r.param("cid")}")
        ok(jsonOf())
    },
    Route("GET", "/curriculum/{cid}/prep-details") { r ->
        val week = state.curriculum.find { it.s("id") == r.param("cid") } ?: return@Route error(404, "Curriculum not found")
        ok(week["prep"])
    },
    Route("GET", "/curriculum/resources/{rid}") { r ->
        val url = state.resources.getAsJsonPrimitive(r.param("rid"))?.asString ?: return@Route error(404, "Resource not found")
        ok(jsonOf("data" to url))
    }
)
