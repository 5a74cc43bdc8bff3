package za.org.zalvatro.common

/**
 * apply() gives the request code of the picker started for that source.
 */
enum class PickSource {
    GALLERY {
        override fun apply() : Int = 1
    };

    abstract fun apply() : Int;
}
