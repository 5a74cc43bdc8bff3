package za.org.zalvatro.data.models

/**
 * salary is not sent with the position; it is filled from the matching Salary after loading.
 */
class StaffPosition(var id: Int? = null, var name: String? = null, var salary: Int = 0)
