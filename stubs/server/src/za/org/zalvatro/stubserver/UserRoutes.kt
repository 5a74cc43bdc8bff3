// A small working replacement for the app's REST server, which can't be had: sign-in, accounts and reference lists.
package za.org.zalvatro.stubserver

fun StubServer.userRoutes(): List<Route> = listOf(
    Route("POST", "/login") { r ->
        val body = r.json().asJsonObject
        val user = state.userByEmail(body.s("email"))
        // Not 401: the JVM's HttpURLConnection drops the body of a 401 answer to a POST, and the app toasts that body.
        if (user == null || user.s("password") != body.s("password")) error(422, "Invalid username or password")
        else ok(userInfo(user))
    },
    Route("POST", "/users/{id}/accept-terms") { r ->
        val user = state.user(r.param("id").toIntOrNull()) ?: return@Route error(404, "User not found")
        user.addProperty("approved_date", today())
        ok(jsonOf())
    },
    Route("POST", "/forgot-password") { r ->
        if (state.userByEmail(r.json().asJsonObject.s("email")) == null) error(404, "We can't find a user with that email address.")
        else ok(jsonOf())
    },
    Route("POST", "/register") { r ->
        val registration = r.json().asJsonObject
        val email = registration.s("email_address")
        if (state.userByEmail(email) != null || state.registrations.any { it.s("email_address").equals(email, ignoreCase = true) }) {
            error(422, "The email address has already been taken.")
        } else {
            state.registrations.add(registration)
            ok(jsonOf(), 201)
        }
    },
    Route("POST", "/change-password") { r ->
        val user = state.user(state.tokens[r.bearerToken()]) ?: return@Route error(401, "Unauthenticated")
        val body = r.json().asJsonObject
        if (body.s("old_password") != user.s("password")) error(422, "Old password is incorrect")
        else {
            user.addProperty("password", body.s("new_password"))
            ok(jsonOf())
        }
    },
    Route("POST", "/auto-load") { r ->
        val email = r.json().asJsonObject.s("email")
        state.autoLoadEmails.add(email.toString())
        val user = state.userByEmail(email) ?: return@Route error(404, "User not found")
        ok(userInfo(user))
    },
    Route("GET", "/users/{id}/schools") { r ->
        val schoolIds = state.staff.filter { it.s("user_id") == r.param("id") }.map { it.s("school_id") }
        ok(state.schools.filter { it.s("id") in schoolIds })
    },
    Route("GET", "/cities") {
        ok(jsonOf("cities" to state.lists["cities"], "provinces" to state.lists["provinces"]))
    },
    Route("GET", "/schools/{S}/data-lists") { r ->
        ok(state.lists.deepCopy().apply {
            add("classes", gson.toJsonTree(state.classes.filter { it.s("school_id") == r.param("S") }))
            add("templateTypes", gson.toJsonTree(state.templates.filter { it.has("checklist") }))
        })
    }
)

/** The sign-in answer: the user and a new token. */
fun StubServer.userInfo(user: com.google.gson.JsonObject) = jsonOf("user" to state.userJson(user), "token" to issueToken(user.int("id")!!))
