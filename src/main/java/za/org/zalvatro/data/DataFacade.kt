package za.org.zalvatro.data

import android.content.Context
import za.org.zalvatro.common.android.isConnected
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOffline
import za.org.zalvatro.data.repositories.AssessmentRepository.AssessmentRepositoryOnline
import za.org.zalvatro.data.repositories.AssessmentRepository.IAssessmentRepository
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepository
import za.org.zalvatro.data.repositories.SchoolRepository.SchoolRepository

/**
 * Hands out the repositories for a screen. The context (normally the Activity) is passed through,
 * because the repositories show their error toasts on it. Each read builds a new repository; the
 * assessment one is online while a connection is up and offline otherwise.
 */
class DataFacade(private val context: Context?) {
    @get:JvmName("assessmentRepository")
    val assessmentRepository: IAssessmentRepository
        get() = if (context != null && isConnected(context)) AssessmentRepositoryOnline(context) else AssessmentRepositoryOffline(context)

    @get:JvmName("learnerRepository")
    val learnerRepository: LearnerRepository
        get() = LearnerRepository(context)

    val schoolRepository: SchoolRepository
        get() = SchoolRepository(context)

    fun getAssessmentRepository(): IAssessmentRepository = assessmentRepository

    fun getLearnerRepository(): LearnerRepository = learnerRepository
}
