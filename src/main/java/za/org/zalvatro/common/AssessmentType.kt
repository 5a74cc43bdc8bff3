/*
 * Maps each assessment kind to a fixed integer code through apply(); the code equals the position
 * of that kind's label in TEMPLATE_TYPES, so TEACHER gives 2 and index 2 reads Teacher.
 */
package za.org.zalvatro.common

enum class AssessmentType {
    LEARNER {
        override fun apply() : Int = 4
    },
    TEACHER {
        override fun apply() : Int = 2
    },
    PARTIALBRONZE {
        override fun apply() : Int = 9
    },
    PARTIALSILVER {
        override fun apply() : Int = 10
    },
    PARTIALGOLD {
        override fun apply() : Int = 11
    },
    ECDBRONZE {
        override fun apply() : Int = 12
    },
    ECDSILVER {
        override fun apply() : Int = 13
    },
    ECDGOLD {
        override fun apply() : Int = 14
    };

    abstract fun apply() : Int;
}
