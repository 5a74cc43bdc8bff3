package za.org.zalvatro.common

import com.github.kittinunf.fuel.core.FuelManager
import za.org.zalvatro.BuildConfig

object ApiConfig {
    /**
     * Runs before each service builds a request: the base URL (the system property "api.url"
     * when set) and the headers, with the signed-in user's token when there is one.
     */
    fun init() {
        FuelManager.instance.basePath = System.getProperty("api.url") ?: BuildConfig.API_URL
        val headers = mutableMapOf("Content-Type" to "application/json")
        if (CurrentUser.token.isNotEmpty()) {
            headers["Authorization"] = "Bearer " + CurrentUser.token
        }
        FuelManager.instance.baseHeaders = headers
    }
}
