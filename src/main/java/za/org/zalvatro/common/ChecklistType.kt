/*
 * Maps the two checklist kinds to the integer codes 1 and 2 through apply().
 */
package za.org.zalvatro.common

enum class ChecklistType {
    PARTIALCARE {
        override fun apply() : Int = 1
    },
    ECDPROGRAM {
        override fun apply() : Int = 2
    };

    abstract fun apply() : Int;
}
