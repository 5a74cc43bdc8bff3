package za.org.zalvatro.common

/**
 * apply() gives the flavour name as BuildConfig.FLAVOR spells it; toString() stays the enum name.
 */
enum class BuildFlavor {
    GIRAFFE {
        override fun apply() : String = "giraffe"
    },
    MEERKAT {
        override fun apply() : String = "meerkat"
    },
    LION {
        override fun apply() : String = "lion"
    };

    abstract fun apply() : String;
}
