package za.org.zalvatro.data.repositories.SchoolRepository

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.result.Result

import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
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
            is Result.Failure -> { handleAPIError(result.getException()); callback(null) }
        }
    }

    fun getPrepDetails(curriculumId: String, callback: (List<PrepDetails>?) -> Unit) {
        val (_, _, result) = SchoolService().getPrepDetails(curriculumId).responseObject<List<PrepDetails>>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { handleAPIError(result.getException()); callback(null) }
        }
    }

    fun getCurriculumPdf(resourceId: String, callback: (CurriculumPdf?) -> Unit) {
        val (_, _, result) = SchoolService().getCurriculumPdf(resourceId).responseObject<CurriculumPdf>()
        when (result) {
            is Result.Success -> callback(result.get())
            is Result.Failure -> { handleAPIError(result.getException()); callback(null) }
        }
    }

    /**
     * Shows each message of the error as a long toast, as AssessmentRepositoryOnline does.
     */
    private fun handleAPIError(ex: FuelError) {
        println(ex)
        val message = if (ex.response.isSuccessful) ex.message.toSafeString() else ex.response.body().asString("application/json")
        val messages = Utils.handleAPIError(message)
        (context as Activity).runOnUiThread {
            messages.forEach { msg ->
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
