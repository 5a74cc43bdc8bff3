package za.org.zalvatro.fragments.MyCommunications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.File
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.PrepDetails

/*
a screen showing Document and Video resources and also allows teacher to mark Curriculum week as done.
 */
class MyCurriculumStep3 : Fragment(), View.OnClickListener {

    /**
     * Keeps its empty start value unless the fragment arguments carry "curriculumId".
     */
    var curriculumId: String = ""
    /**
     * documentId, voiceId and resource_link are set only when the prep details arrive, so a tap on
     * Download, Voice Note or View Course before then passes their start values.
     */
    var documentId: String = ""
    var voiceId: String = ""
    var resource_link: String = ""
    var downloadId: Long = 0

    var ageGroupId: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getInt returns 0 when the key is missing, so this is null only when there is no
        // arguments bundle at all.
        ageGroupId = arguments?.getInt("ageGroupId")

        return inflater.inflate(
            R.layout.curriculum_step_3,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // get the arguments passed to this fragment
        val curriculumId = arguments?.getString("curriculumId")
        // A missing argument is concatenated as the text "null", e.g. "TERM       null".
        val term = arguments?.getString("term")
        val week = arguments?.getString("week")
        val subject = arguments?.getString("subject")
        // The local shadows the property, so the property changes only when the argument is
        // present.
        if (curriculumId != null) {
            this.curriculumId = curriculumId
        }

        requireView().findViewById<TextView>(R.id.term_text).text = "TERM       " + term
        requireView().findViewById<TextView>(R.id.week_text).text = "WEEK       " + week
        requireView().findViewById<TextView>(R.id.subject_text).text = "SUBJECT      " + subject
        // Callers must pass "curriculumId"; the !! throws when it is absent.
        fetchPrepDetails(curriculumId!!)

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnComplete).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDownload).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewCourse).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnVoiceNote).setOnClickListener(this)
    }

    protected fun openFile(fileName: String?) {
        val intent = Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(File(fileName)), "MIME-TYPE");
        startActivity(intent);

    }

    /*
    This method will fetch the preparation details from the backend which include
    the document, voice note and resource link details, as well as the preparation text
     */
    private fun fetchPrepDetails(curId: String) {
        val dialog = activity?.let { showloader(it) }
        // The backend call runs off the main thread, and the callback posts view and field updates
        // back with runOnUiThread because views may only be touched on the main thread.
        thread {
            // Throws when the fragment is detached, because a null activity cannot be cast to
            // Context.
            DataFacade(activity as Context).schoolRepository.getPrepDetails(curId) { data: List<PrepDetails>? ->
                if (!data.isNullOrEmpty()) {
                    activity?.runOnUiThread(Runnable {
                        // Only the first entry is used. The view is gone if the user left the
                        // screen before the answer came.
                        view?.findViewById<TextView>(R.id.prep_details)?.text =
                            data[0].preparation
                        // toString on a null field yields the text "null", which is then passed on
                        // as the id.
                        documentId = data[0].doc_details.toString()
                        voiceId = data[0].voice_details.toString()
                        resource_link = data[0].resource_link.toString()
                    })
                }
            }
            // Dismissed once getPrepDetails returns, whether or not data came back.
            dialog?.dismiss()
        }
    }

    // this function will be called to display the retrieved document
    fun displayDocument(url: String) {
        val i = Intent()
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
        requireContext().startActivity(i)
    }

    // a function for fetching the doc url
    private fun getDocUrl(resId: String) {
        thread {
            DataFacade(activity as Context).schoolRepository.getCurriculumPdf(resId) {
                if (it != null) {
                    val urldata = it.data
                    displayDocument(urldata.toString())
                }
            } // end schoolRepository.getCurriculumPdf
        } // end of thread
    }

    // launch the course details
    private fun launchCourse(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    // fetch the curriculum for the school in a background thread
    fun fetchCurriculum() {
        val school_id = DataManager.schoolInstance.id!!
        val dialog = activity?.let { showloader(it) }
        thread(block = fetchCurriculumTask(this, school_id, dialog))
    }

    // function for updating the user data safe values with curriculum complete
    private fun updateCurriculum() {
        val school_id = DataManager.schoolInstance.id!!
        thread(block = updateCurriculumTask(this, school_id))
    }

    // method for handling click events
    override fun onClick(v: View?) {
        when (v?.id) {
            // Go to the previous screen
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnComplete -> {
                updateCurriculum()
            }
            R.id.btnDownload -> {
                // call the displayDocument method here
                getDocUrl(documentId)
            }
            R.id.btnViewCourse -> {
                // call the launch course method here
                launchCourse(resource_link)
            }
            R.id.btnVoiceNote -> {
                // call the display document method here
                getDocUrl(voiceId)
            }
        }
    }

}
