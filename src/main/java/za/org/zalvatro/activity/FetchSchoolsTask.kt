package za.org.zalvatro.activity

import android.app.Dialog

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader

import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.data.models.School
import za.org.zalvatro.service.SchoolService

/**
 * Loads the signed-in user's schools (blocking; run on a worker thread) and hands them to
 * FetchSchoolsCallback; a failed load hands on an empty list.
 */
class FetchSchoolsTask(val activity: SchoolListingActivity, private val loader: Dialog) : () -> Unit {
    override fun invoke() {
        val gson = Gson()
        val (_, _, result) = SchoolService().getSchools(CurrentUser.id).response(object : ResponseDeserializable<List<School>> {
            override fun deserialize(reader: Reader): List<School>? {
                return gson.fromJson(reader, object : TypeToken<List<School>>(){}.type)
            }
        })
        val schools = when (result) {
            is Result.Success -> result.get()
            is Result.Failure -> emptyList()
        }
        FetchSchoolsCallback(this)(schools)
        loader.dismiss()
    }
}
