/*
 * One received learner fee; fee_received_on defaults to empty, not null.
 */
package za.org.zalvatro.data.models

data class IncomeFee(
    var learner_first_name: String? = null,
    var learner_last_name: String? = null,
    var fee_received_on: String = "",
    var fee_received: Int? = null
)
