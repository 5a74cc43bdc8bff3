package za.org.zalvatro.data.models

class AgeGroupInfo(var id: Int? = null, var label: String = "") {
    /**
     * Spinners show the label alone.
     */
    override fun toString(): String {
        return label
    }
}
