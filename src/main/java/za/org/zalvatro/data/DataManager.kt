/*
 * Holds app-wide state in the companion object: reference lists, the schools, search results, and
 * the current School, Learner, staff and payment records that screens share. Every value starts
 * empty or as a fresh default object, so readers need no null checks, and resetAll puts those same
 * start values back. schoolService gives a fresh SchoolService on each read.
 */
package za.org.zalvatro.data

import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.ArchiveInfo
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.data.models.InventoryItem
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.data.models.LearnerPaymentRecord
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.School
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.TemplateType
import za.org.zalvatro.service.SchoolService

/**
 * Shared in-memory state of the app. Members read both as a property and through getX()/setX()
 * are @JvmField fields with matching functions, because a property's own accessors would clash
 * with those functions on the JVM.
 */
class DataManager {
    companion object Factory {
        /**
         * resetAll repeats each start value below, so a new field needs its reset line there too.
         */
        var schoolList: List<School> = emptyList()
        @JvmField var classInfoList: List<ClassInfo> = emptyList()
        @JvmField var ageGroupInfoList: List<AgeGroupInfo> = emptyList()
        var countryList: List<Country> = emptyList()
        var provinceList: List<Province> = emptyList()
        var regionList: List<Any> = emptyList()
        var cityList: List<City> = emptyList()
        var raceTypeList: List<RaceType> = emptyList()
        var employeeTypeList: List<Any> = emptyList()
        var staffRelationshipList: List<Any> = emptyList()
        var learnerRelationshipList: List<Any> = emptyList()
        var systemEventList: List<Any> = emptyList()
        var calendarEventsList: List<Any> = emptyList()
        var qualificationTypeList: List<QualificationType> = emptyList()
        var staffPositionList: List<StaffPosition> = emptyList()
        var templateTypesList: List<TemplateType> = emptyList()
        var curriculumInfoList: List<CurriculumInfo> = ArrayList()

        /**
         * This is a blank School until a real one is assigned; it is never null.
         */
        @JvmField var schoolInstance: School = School()
        @JvmField var learnerInstance: Learner = Learner()
        @JvmField var learnerSearchResults: List<Learner> = ArrayList()
        @JvmField var archiveInfoList: List<ArchiveInfo> = emptyList()
        @JvmField var inventoryList: List<InventoryItem> = emptyList()
        var learnerPaymentInstance: LearnerPaymentRecord = LearnerPaymentRecord()
        var staffInstance: Staff = Staff()
        var staffSearchResults: List<Staff> = emptyList()

        /**
         * A new service on every read, so each use runs ApiConfig.init() with the current token.
         */
        val schoolService: SchoolService
            get() = SchoolService()

        /**
         * Returns the field's current list, not a copy.
         */
        fun getClassInfoList(): List<ClassInfo> = classInfoList

        fun getAgeGroupInfoList(): List<AgeGroupInfo> = ageGroupInfoList

        fun getSchoolInstance(): School = schoolInstance

        fun getLearnerInstance(): Learner = learnerInstance

        fun getLearnerSearchResults(): List<Learner> = learnerSearchResults

        /**
         * Swaps the reference only; a reader holding the earlier list keeps seeing it.
         */
        fun setLearnerSearchResults(learners: List<Learner>) {
            learnerSearchResults = learners
        }

        fun getArchiveInfoList(): List<ArchiveInfo> = archiveInfoList

        fun setArchiveInfoList(archives: List<ArchiveInfo>) {
            archiveInfoList = archives
        }

        fun getInventoryList(): List<InventoryItem> = inventoryList

        /**
         * Replaces the shared instance of the given model with a new, empty one.
         */
        fun resetInstance(c: Class<*>) {
            // Only Learner is handled: any other class, e.g. School::class.java, leaves every
            // field as it was.
            if (c == Learner::class.java) learnerInstance = Learner()
        }

        /**
         * Back to the start-up state; an empty schoolList makes the school list load again.
         */
        fun resetAll() {
            schoolList = emptyList()
            classInfoList = emptyList()
            ageGroupInfoList = emptyList()
            countryList = emptyList()
            provinceList = emptyList()
            regionList = emptyList()
            cityList = emptyList()
            raceTypeList = emptyList()
            employeeTypeList = emptyList()
            staffRelationshipList = emptyList()
            learnerRelationshipList = emptyList()
            systemEventList = emptyList()
            calendarEventsList = emptyList()
            qualificationTypeList = emptyList()
            staffPositionList = emptyList()
            templateTypesList = emptyList()
            // curriculumInfoList and learnerSearchResults get a new ArrayList, as in their
            // declarations; the other lists are set to emptyList().
            curriculumInfoList = ArrayList()
            // New default objects replace the current ones, so earlier references still point at
            // the old data.
            schoolInstance = School()
            learnerInstance = Learner()
            learnerSearchResults = ArrayList()
            archiveInfoList = emptyList()
            inventoryList = emptyList()
            learnerPaymentInstance = LearnerPaymentRecord()
            staffInstance = Staff()
            staffSearchResults = emptyList()
        }
    }
}
