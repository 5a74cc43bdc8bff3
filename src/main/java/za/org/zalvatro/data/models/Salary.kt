/*
 * The contracted salary of one position id; it defaults to zero.
 */
package za.org.zalvatro.data.models

class Salary(var position_id: Int? = null, var contracted_salary: Int = 0)
