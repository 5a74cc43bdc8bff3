/*
 * Mutable holder for preparation text plus document, voice and resource-link details, all
 * nullable.
 */
package za.org.zalvatro.data.models

data class PrepDetails (var preparation: String? = null, var doc_details: String? = null, var voice_details: String? = null, var resource_link: String? = null)
