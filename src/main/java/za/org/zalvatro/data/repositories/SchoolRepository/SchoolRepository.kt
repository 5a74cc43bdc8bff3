package za.org.zalvatro.data.repositories.SchoolRepository

import android.content.Context

import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result

import za.org.zalvatro.common.android.showAPIError
import za.org.zalvatro.data.models.CityList
import za.org.zalvatro.data.models.CurriculumPdf
import za.org.zalvatro.data.models.PrepDetails
import za.org.zalvatro.service.SchoolService

/**
 * School data over the network through SchoolService. Each request is a blocking Fuel call, and
 * the callback runs before the method returns (RegisterActivity reads the city lists right after
 * getCityList). A failure is toasted and the callback gets null.
 */
class SchoolRepository(private val context: Context?) {

    fun getCityList(callback: (CityList?) -> Unit) {
        val (_, _, result) = SchoolService().getCityList().responseObject<CityList>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(null) }
        }
    }

    fun getPrepDetails(curriculumId: String, callback: (List<PrepDetails>?) -> Unit) {
        val (_, _, result) = SchoolService().getPrepDetails(curriculumId).responseObject<List<PrepDetails>>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(null) }
        }
    }

    fun getCurriculumPdf(resourceId: String, callback: (CurriculumPdf?) -> Unit) {
        val (_, _, result) = SchoolService().getCurriculumPdf(resourceId).responseObject<CurriculumPdf>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { showAPIError(context, result.getException()); callback(null) }
        }
    }
}
