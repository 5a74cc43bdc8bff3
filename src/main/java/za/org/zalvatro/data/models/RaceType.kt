/*
 * A race type whose toString gives its name, or empty text when null.
 */
package za.org.zalvatro.data.models

class RaceType(var id: Int? = null, var name: String? = null) {
    override fun toString(): String {
        return name ?: ""
    }
}
