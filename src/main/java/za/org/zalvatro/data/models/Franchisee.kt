package za.org.zalvatro.data.models

/**
 * Every field may be absent, so every field is nullable.
 */
data class Franchisee(
    var id: Int? = null,
    var person: Person? = null,
    var qualification_type_id: Int? = null,
    var current_salary: Int? = null,
    var government_document_id: String? = null,
    var government_document_type: String? = null,
    var value_of_loan: Int? = null,
    var monthly_repayment_amount: Int? = null,
    var repayment_amount_to_date: String? = null,
    var police_clearance_status: Int? = null,
    var police_clearance_document: String? = null,
    var signed_contract_status: Int? = null,
    var signed_contract: String? = null,
    var eligible_to_assess_teachers: Int? = null,
    var fee_payment_or_loan_repayment_status: Int? = null,
    var upfront_fee: Int? = null,
    var total_fee: Int? = null
)
