package za.org.zalvatro.common

/**
 * Compared lower-cased with the role names the server sends, e.g. TEACHER with "teacher".
 */
enum class Role {
    OTHER,
    FRANCHISEE,
    PRINCIPAL,
    TEACHER,
    PARENT
}
