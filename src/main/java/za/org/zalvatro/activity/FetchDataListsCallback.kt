/*
 * Handles the result of loading the selected school's reference data lists. On success it copies
 * each list into the shared DataManager.Factory, fills in each staff position's salary and then
 * opens the home screen through the task's activity. A null result leaves Factory unchanged and
 * only asks the user to confirm going offline.
 */
package za.org.zalvatro.activity

import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.DataManager.Factory

/**
 * Callback for [FetchDataListsTask] called on completion
 */
class FetchDataListsCallback(private val task:FetchDataListsTask) : (DataLists?) -> Unit {
    override fun invoke(data: DataLists?) {
        if (data == null) {
            task.activity.showOfflineConfirmation()
            return
        }
        Factory.classInfoList = data.classes
        Factory.ageGroupInfoList = data.ageGroups
        Factory.countryList = data.countries
        Factory.provinceList = data.provinces
        Factory.regionList = data.regions
        Factory.cityList = data.cities
        Factory.raceTypeList = data.raceTypes
        Factory.employeeTypeList = data.employeeTypes
        Factory.qualificationTypeList = data.qualificationTypes
        Factory.staffRelationshipList = data.staffRelationships
        Factory.learnerRelationshipList = data.learnerRelationships
        Factory.staffPositionList = data.staffPositions
        Factory.systemEventList = data.systemEvent
        Factory.calendarEventsList = data.calendarEvents
        Factory.templateTypesList = data.templateTypes

        // This runs after staffPositionList is assigned above, so it changes the objects Factory
        // now holds. For each position, the first salary record with a matching position_id gives
        // its contracted_salary. A position with no match gets 0. Example: a position with id 4
        // and no record with position_id 4 ends up with salary 0.
        Factory.staffPositionList.forEach {
            val salary = data.salaries.find {record ->  record.position_id == it.id}
            it.salary = salary?.contracted_salary ?: 0
        }

        task.activity.navigateHomeActions()
    }
}
