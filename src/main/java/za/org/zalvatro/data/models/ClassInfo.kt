package za.org.zalvatro.data.models

class ClassInfo(var id: String? = null, var name: String = "") {
    /**
     * Spinners show the name alone.
     */
    override fun toString(): String {
        return name
    }
}
