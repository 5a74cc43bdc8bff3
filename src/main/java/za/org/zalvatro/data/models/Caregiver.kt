package za.org.zalvatro.data.models

import za.org.zalvatro.common.CareGiverStatusType

/**
 * status_type is set from status_type_text after loading.
 */
data class Caregiver(
    var status_type: CareGiverStatusType? = null,
    var status_type_text: String? = null
)
