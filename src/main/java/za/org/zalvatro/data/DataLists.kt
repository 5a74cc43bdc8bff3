package za.org.zalvatro.data

import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.Salary
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.TemplateType

/**
 * The reference lists of one school, loaded once a school is picked. Lists whose items nothing
 * reads stay as plain JSON values.
 */
data class DataLists(
    val classes: List<ClassInfo> = emptyList(),
    val ageGroups: List<AgeGroupInfo> = emptyList(),
    val countries: List<Country> = emptyList(),
    val provinces: List<Province> = emptyList(),
    val regions: List<Any> = emptyList(),
    val cities: List<City> = emptyList(),
    val raceTypes: List<RaceType> = emptyList(),
    val employeeTypes: List<Any> = emptyList(),
    val qualificationTypes: List<QualificationType> = emptyList(),
    val staffRelationships: List<Any> = emptyList(),
    val learnerRelationships: List<Any> = emptyList(),
    val staffPositions: List<StaffPosition> = emptyList(),
    val systemEvent: List<Any> = emptyList(),
    val calendarEvents: List<Any> = emptyList(),
    val templateTypes: List<TemplateType> = emptyList(),
    val salaries: List<Salary> = emptyList()
)
