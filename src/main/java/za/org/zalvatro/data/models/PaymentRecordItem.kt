/*
 * One recorded payment; every field is nullable and may be missing.
 */
package za.org.zalvatro.data.models

data class PaymentRecordItem(
    var amount_paid: Int? = null,
    var amount_discounted: Int? = null,
    var fee: Int? = null,
    var received_on_date: String? = null
)
