/*
 * Keeps the signed-in user's session in one private SharedPreferences file, with each value under
 * its own key. Setters write with apply() and most of them also update CurrentUser at once; the
 * school id, the role and the camera flag stay only in the file. Getters read the file directly,
 * except getUser_id, which first copies the whole stored session into CurrentUser, so calling it
 * refills CurrentUser from the file. clearValues empties both the file and CurrentUser.
 */
package za.org.zalvatro.common.android

import android.content.Context
import android.content.SharedPreferences

import za.org.zalvatro.common.CurrentUser

/**
 * The signed-in user's stored values. The setters also copy each value into CurrentUser, which the
 * screens read.
 */
object UserPreference {
    /**
     * Names the preferences file; a different name opens a different, empty file, so stored
     * sessions would no longer be found.
     */
    private const val NAME = "meerkat_preferences"
    private const val USER_ID = "user_id"
    private const val USER_EMAIL = "user_email"
    private const val USER_PASSWORD = "user_password"
    private const val USER_NAME = "user_name"
    private const val USER_ROLE_ID = "user_role_id"
    private const val USER_ROLE = "user_role"
    private const val SCHOOL_ID = "school_id"
    private const val TOKEN = "token"
    private const val APPROVED_DATE = "approved_date"
    private const val PERMIT_CAMERA = "permit_camera"

    fun instance(context: Context): SharedPreferences {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * Copies the stored session into CurrentUser. LoginActivity reads the stored user id first on
     * start, and its offline path goes on without signing in again.
     */
    private fun restoreCurrentUser(p: SharedPreferences) {
        // A missing key falls back to 0 or "", so CurrentUser never gets null here; the role name
        // and the school id are not restored.
        CurrentUser.id = p.getInt(USER_ID, 0)
        CurrentUser.emailAddress = p.getString(USER_EMAIL, null) ?: ""
        CurrentUser.user_password = p.getString(USER_PASSWORD, null) ?: ""
        CurrentUser.name = p.getString(USER_NAME, null) ?: ""
        CurrentUser.token = p.getString(TOKEN, null) ?: ""
        CurrentUser.role_id = p.getString(USER_ROLE_ID, null) ?: ""
        CurrentUser.approved_date = p.getString(APPROVED_DATE, null) ?: ""
    }

    fun getUser_id(p: SharedPreferences): Int? {
        restoreCurrentUser(p)
        // contains tells a never-stored id apart from one stored as 0: nothing stored gives null,
        // while a stored 0 gives 0.
        return if (p.contains(USER_ID)) p.getInt(USER_ID, 0) else null
    }

    fun setUser_id(p: SharedPreferences, id: Int) {
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // following getter already sees the value.
        p.edit().putInt(USER_ID, id).apply()
        CurrentUser.id = id
    }

    fun getUser_email(p: SharedPreferences): String? = p.getString(USER_EMAIL, null)

    fun setUser_email(p: SharedPreferences, email: String) {
        p.edit().putString(USER_EMAIL, email).apply()
        CurrentUser.emailAddress = email
    }

    fun getToken(p: SharedPreferences): String? = p.getString(TOKEN, null)

    fun setToken(p: SharedPreferences, token: String) {
        p.edit().putString(TOKEN, token).apply()
        CurrentUser.token = token
    }

    fun getUser_password(p: SharedPreferences): String? = p.getString(USER_PASSWORD, null)

    fun setUser_password(p: SharedPreferences, password: String) {
        p.edit().putString(USER_PASSWORD, password).apply()
        CurrentUser.user_password = password
    }

    fun setUser_name(p: SharedPreferences, name: String) {
        p.edit().putString(USER_NAME, name).apply()
        CurrentUser.name = name
    }

    fun getUser_role_id(p: SharedPreferences): String? = p.getString(USER_ROLE_ID, null)

    fun setUser_role_id(p: SharedPreferences, roleId: String) {
        p.edit().putString(USER_ROLE_ID, roleId).apply()
        CurrentUser.role_id = roleId
    }

    fun getSchoolId(p: SharedPreferences): String? = p.getString(SCHOOL_ID, null)

    fun setSchoolId(p: SharedPreferences, schoolId: String) {
        p.edit().putString(SCHOOL_ID, schoolId).apply()
    }

    /**
     * null means the user has not accepted the terms yet.
     */
    fun getApproved_date(p: SharedPreferences): String? = p.getString(APPROVED_DATE, null)

    fun setApproved_date(p: SharedPreferences, approvedDate: String?) {
        // A null date removes the key, so getApproved_date gives null again, while CurrentUser
        // holds "".
        p.edit().putString(APPROVED_DATE, approvedDate).apply()
        CurrentUser.approved_date = approvedDate ?: ""
    }

    fun getUser_role(p: SharedPreferences): String? = p.getString(USER_ROLE, null)

    fun setUser_role(p: SharedPreferences, role: String) {
        p.edit().putString(USER_ROLE, role).apply()
    }

    /**
     * The returned function clears every stored value and CurrentUser.
     */
    fun getClearValues(p: SharedPreferences): () -> Unit = { p.clearValues() }

    fun SharedPreferences.clearValues() {
        // clear() drops every key of this file, including the school id and the camera flag,
        // before CurrentUser is reset.
        edit().clear().apply()
        CurrentUser.reset()
    }

    /**
     * Because it is defined inside the object, this property (like clearValues) is usable only
     * where UserPreference is in scope, e.g. inside with(UserPreference). A flag that was never
     * set reads as false.
     */
    var SharedPreferences.permitCamera: Boolean
        get() = getBoolean(PERMIT_CAMERA, false)
        set(value) {
            edit().putBoolean(PERMIT_CAMERA, value).apply()
        }
}
