package za.org.zalvatro.common

/**
 * Caregiver status; the constants are the server's status_type_text upper-cased, e.g. "Primary".
 */
enum class CareGiverStatusType {
    PRIMARY,
    SECONDARY,
    EMERGENCY
}
