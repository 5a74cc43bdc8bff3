/*
 * An immutable id-name pair; as a data class, it compares and hashes by both.
 */
package za.org.zalvatro.data.models

data class DevelopmentAreaKey(val id: Int, val name: String)
