package za.org.zalvatro.activity

import android.app.Dialog

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import java.io.Reader

import za.org.zalvatro.data.DataLists
import za.org.zalvatro.service.SchoolService

/**
 * Loads the school's reference lists (blocking; run on a worker thread) and hands them to
 * FetchDataListsCallback; a failed load hands on null.
 */
class FetchDataListsTask(val activity: SchoolListingActivity, private val schoolId: Int, private val loader: Dialog) : () -> Unit {
    override fun invoke() {
        val (_, _, result) = SchoolService().getDataLists(schoolId).response(object : ResponseDeserializable<DataLists> {
            override fun deserialize(reader: Reader): DataLists? {
                return Gson().fromJson(reader, DataLists::class.java)
            }
        })
        val lists = when (result) {
            is Result.Success -> result.get()
            is Result.Failure -> null
        }
        FetchDataListsCallback(this)(lists)
        loader.dismiss()
    }
}
