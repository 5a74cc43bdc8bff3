/*
 * An address whose city, region and province are held as ids.
 */
package za.org.zalvatro.data.models

data class Address(
    var address: String? = null,
    var city_id: Int? = null,
    var region_id: Int? = null,
    var province_id: Int? = null,
    var zip_code: String? = null
)
