/*
 * An immutable id and name pair that, as a data class, compares by both.
 */
package za.org.zalvatro.data.models

data class QuestionKey(val id: Int, val name: String)
