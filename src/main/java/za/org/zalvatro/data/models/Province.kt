/*
 * A province whose toString gives its name, or empty text when name is null.
 */
package za.org.zalvatro.data.models

class Province(var id: Int? = null, var name: String? = "") {
    override fun toString(): String {
        return name ?: ""
    }
}
