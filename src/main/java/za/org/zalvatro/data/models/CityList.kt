package za.org.zalvatro.data.models

/**
 * The answer of the city list call: all cities and provinces.
 */
data class CityList(
    val cities: List<City> = emptyList(),
    val provinces: List<Province> = emptyList()
)
