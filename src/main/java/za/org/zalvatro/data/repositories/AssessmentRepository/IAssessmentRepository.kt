/*
 * Declares a callback-based contract for reading assessment areas, questions, responses, comments
 * and archive lists for learners and staff, and for saving responses and comments and archiving a
 * school's assessments. Every method returns Unit and hands its result, or just completion, to the
 * callback it is given. The read methods are split by audience (general templates, learners by age
 * group, competencies, staff), and the save methods mirror them one for one.
 */
package za.org.zalvatro.data.repositories.AssessmentRepository

import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.data.models.ArchiveInfo
import za.org.zalvatro.data.models.AssessmentArea
import za.org.zalvatro.data.models.AssessmentComments
import za.org.zalvatro.data.models.AssessmentQuestion
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.BasketItem
import za.org.zalvatro.data.models.SharedAssessmentResponse

interface IAssessmentRepository {
    //Assessments
    fun prepareLearnersAssessment(schoolId: Int, assessmentTypeId: Int, callback: () -> Unit)
    /**
     * Unlike getAssessmentQuestions, this method selects the template through the AssessmentType
     * enum, not through a nullable Int id.
     */
    fun getAssessmentAreas(templateId: AssessmentType, callback: (List<AssessmentArea>) -> Unit)
    fun getAssessmentQuestions(templateId: Int?, areaId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    fun getLearnerAssessmentAreas(callback: (List<AssessmentArea>) -> Unit)
    /**
     * Both getLearnerAssessmentQuestions overloads deliver a List<AssessmentQuestion>; this one
     * takes a single age group and area, and the overload below takes a list of age groups.
     */
    fun getLearnerAssessmentQuestions(ageGroupId: Int, areaId: Int?, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    fun getLearnerAssessmentQuestions(ageGroupIds: List<Int>, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    fun getCompetenciesLearnerAssessmentQuestions(
        ageGroupId: Int,
        assessmentId: Int?,
        callback: (List<AssessmentQuestion>) -> Unit
    )
    fun getStaffAssessmentAreas(callback: (List<AssessmentArea>) -> Unit)
    fun getStaffAssessmentQuestions(areaId: Int?, assessmentId: Int?, callback: (List<AssessmentQuestion>) -> Unit)
    /**
     * Learner, competency and staff response lookups each take an id list that narrows the result
     * to those people; the nullable area, assessment and archive ids may be passed as null.
     */
    fun getLearnerAssessmentResponses(
        ageGroupId: Int,
        areaId: Int?,
        assessmentId: Int?,
        archiveId: Int?,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    )
    /**
     * This overload omits the area and the learner id list and takes several age groups at once.
     */
    fun getLearnerAssessmentResponses(
        ageGroupIds: List<Int>,
        assessmentId: Int?,
        archiveId: Int?,
        callback: (List<AssessmentResponse>) -> Unit
    )

    fun getCompetenciesLearnerAssessmentResponses(
        ageGroupId: Int,
        assessmentId: Int?,
        archiveId: Int?,
        learnerIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    )
    fun getStaffAssessmentResponses(
        areaId: Int?,
        assessmentId: Int?,
        archiveId: Int?,
        staffIds: List<String>,
        callback: (List<AssessmentResponse>) -> Unit
    )
    /**
     * Unlike the response lookups, every id here is required, and the callback gets a single
     * AssessmentComments object rather than a list.
     */
    fun getAssessmentComment(
        learner_id: String,
        staff_id: String,
        franchisee_id: String,
        assessmentId: Int,
        ageGroupId: Int,
        archiveId: Int,
        callback: (AssessmentComments) -> Unit)
    fun getAssessmentResponses(schoolId: Int?, templateId: Int?, areaId: Int?, callback: (List<AssessmentResponse>) -> Unit)
    fun getTeacherArchiveList(staffId: String, callback: (List<ArchiveInfo>) -> Unit)
    fun getArchiveList(learnerId: String, callback: (List<ArchiveInfo>) -> Unit)
    fun getSharedStaffAssessmentResponse(staffId: String, callback: (List<AssessmentResponse>) -> Unit)

    //Store
    fun saveLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit)
    fun saveCompetenciesLearnerAssessmentResponse(ageGroupId: Int, responses: List<AssessmentResponse>, callback: () -> Unit)
    fun saveStaffAssessmentResponse(responses: List<AssessmentResponse>, callback: () -> Unit)
    /**
     * This method identifies the person by an Int userId, while the learner and staff lookups use
     * String ids.
     */
    fun saveAssessmentResponse(userId: Int, templateId: Int, responses: List<AssessmentResponse>, callback: () -> Unit)
    fun saveAssessmentComment(comment:AssessmentComments, assessmentId: Int, callback: () -> Unit)
    /**
     * Both archive methods take only a schoolId, and their callbacks carry no result.
     */
    fun archiveLearnerAssessments(schoolId: Int, callback: () -> Unit)
    fun archiveTeacherAssessments(schoolId: Int, callback: () -> Unit)

    fun saveSharedStaffAssessment(response: SharedAssessmentResponse, callback: () -> Unit)

    //Basket
    fun getBasketAssessmentItems(schoolId: Int, ageGroupId: Int, callback: (List<BasketItem>) -> Unit)
}
