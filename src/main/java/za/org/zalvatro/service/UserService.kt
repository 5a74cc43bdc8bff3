/*
 * Builds unsent Fuel POST requests for sign-in, terms acceptance, password reset and change,
 * registration and auto-load; the caller runs them. Bodies are assembled by hand with JSONObject,
 * or by Gson for RegisterUser. Paths are relative, so Fuel's base path must be set before a
 * request runs.
 */
package za.org.zalvatro.service

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import org.json.JSONObject
import za.org.zalvatro.common.ApiConfig
import za.org.zalvatro.data.models.RegisterUser

class UserService {
    /**
     * Runs on every construction, before any request in this class is built.
     */
    init {
        ApiConfig.init()
    }

    fun validationUser(email: String, password: String, appVersion: String): Request {
        // The JSON keys written here are the wire format, so renaming one changes what the server
        // receives.
        val jsonObject = JSONObject()
        jsonObject.put("email", email)
        jsonObject.put("password", password)
        jsonObject.put("app_version", appVersion)
        return ("/login").httpPost().body(jsonObject.toString())
    }

    fun acceptTerms(userId: Int): Request {
        // The body is an empty JSON object, {}, and the user is named only in the path.
        return ("/users/$userId/accept-terms").httpPost().body(JSONObject().toString())
    }

    fun forgotPassword(email: String): Request {
        val jsonObject = JSONObject()
        jsonObject.put("email", email)
        return ("/forgot-password").httpPost().body(jsonObject.toString())
    }

    fun registerUser(user: RegisterUser): Request {
        return ("/register").httpPost().body(Gson().toJson(user))
    }

    /**
     * The user is the one named by the Bearer token.
     */
    fun changePassword(oldPassword: String, newPassword: String, confirmPassword: String): Request {
        val jsonObject = JSONObject()
        jsonObject.put("old_password", oldPassword)
        jsonObject.put("new_password", newPassword)
        jsonObject.put("confirm_password", confirmPassword)
        return ("/change-password").httpPost().body(jsonObject.toString())
    }

    /**
     * Only the email is sent, with no password.
     */
    fun autoLoad(emailAddress: String): Request {
        val jsonObject = JSONObject()
        jsonObject.put("email", emailAddress)
        return ("/auto-load").httpPost().body(jsonObject.toString())
    }
}
