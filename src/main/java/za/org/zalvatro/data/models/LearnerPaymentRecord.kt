/*
 * A learner's payment entries and amount due, parsed by getLearnerPaymentRecords.
 */
package za.org.zalvatro.data.models

data class LearnerPaymentRecord(
    var payment_records: List<PaymentRecordItem> = emptyList(),
    var amount_due: Int = 0
)
