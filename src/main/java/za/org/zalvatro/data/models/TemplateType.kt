/*
 * Gson reads label from the JSON key "name"; toString returns that label.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

class TemplateType(var id: Int? = null, @SerializedName("name") var label: String = "") {
    override fun toString(): String {
        return this.label
    }
}
