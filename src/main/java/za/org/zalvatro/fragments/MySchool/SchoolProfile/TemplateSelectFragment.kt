/*
 * LETS THE USER PICK A BRONZE, SILVER OR GOLD VERSION OF A CHECKLIST, FETCHES THE ASSESSMENT AREAS
 * FOR THE MATCHING ASSESSMENT TYPE AND OPENS TemplateDevelopmentalAreasFragment WITH THEM. THE INT
 * "checklist" ARGUMENT SETS THE HELP TEXT, AND ON EACH CLICK IT DECIDES WHETHER THE PARTIAL CARE
 * OR THE ECD TYPE IS USED. ALL FOUR BUTTONS SHARE ONE onClick. BACK DEFERS TO THE ACTIVITY, WHILE
 * THE TIER BUTTONS START A WORKER THREAD WITH A LOADER DIALOG, AND THE REPOSITORY CALLBACK BUILDS
 * THE NEXT PAGE'S ARGUMENTS.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.ChecklistType
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.AssessmentArea

class TemplateSelectFragment: Fragment(), View.OnClickListener{
    /**
     * HOLDS THE LAST FETCHED AREAS. EACH FETCH REPLACES THE WHOLE LIST RATHER THAN ADDING TO IT.
     */
    var assessmentAreaData = mutableListOf<AssessmentArea>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_template_action, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // THE FRAGMENT ITSELF LISTENS TO ALL FOUR BUTTONS, SO onClick TELLS THEM APART BY VIEW ID.
        requireView().findViewById<Button>(R.id.btnBronze).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSilver).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnGold).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        val checklist = arguments?.getInt("checklist")
        // A NULL checklist, WHICH COMES FROM MISSING ARGUMENTS, NEVER EQUALS THE PARTIAL CARE
        // VALUE AND SO GETS THE ECD TEXT.
        if (checklist == ChecklistType.PARTIALCARE.apply())
            requireView().findViewById<TextView>(R.id.tv_help_message).text = "Select which version of the Partial Care Facility Checklist you wish to complete"
        else
            requireView().findViewById<TextView>(R.id.tv_help_message).text = "Select which version of the ECD Programme Checklist you wish to complete"
    }

    override fun onClick(v: View?) {
        // GET THE TYPE OF CHECKLIST THE USER IS COMPLETING
        val checklist = arguments?.getInt("checklist")

        // SET THE ASSESSMENT TYPE CORRESPONDING TO THE TYPE OF CHECKLIST
         when (v?.id) {
            // EACH TIER BUTTON MAPS TO ONE OF TWO TYPES BY CHECKLIST. FOR EXAMPLE, btnSilver ON A
            // PARTIAL CARE CHECKLIST FETCHES PARTIALSILVER, AND ON ANY OTHER VALUE, NULL INCLUDED,
            // IT FETCHES ECDSILVER.
            za.org.zalvatro.meerkat.R.id.btnBronze ->{
                if(checklist == ChecklistType.PARTIALCARE.apply())
                    fetchAssessmentAreas(AssessmentType.PARTIALBRONZE)
                else
                    fetchAssessmentAreas(AssessmentType.ECDBRONZE)
            }

            za.org.zalvatro.meerkat.R.id.btnSilver ->{
                if(checklist == ChecklistType.PARTIALCARE.apply())
                    fetchAssessmentAreas(AssessmentType.PARTIALSILVER)
                else
                    fetchAssessmentAreas(AssessmentType.ECDSILVER)
            }

            za.org.zalvatro.meerkat.R.id.btnGold ->{
                if(checklist == ChecklistType.PARTIALCARE.apply())
                    fetchAssessmentAreas(AssessmentType.PARTIALGOLD)
                else
                    fetchAssessmentAreas(AssessmentType.ECDGOLD)
            }

            za.org.zalvatro.meerkat.R.id.btnBack ->{
                // BACK FETCHES NOTHING AND LEAVES NAVIGATION TO THE ACTIVITY.
                activity?.onBackPressed()
            }
        }
    }

    // FETCHES A LIST OF ASSESSMENT AREAS FOR THE ASSESSMENT TYPE SELECTED BY THE USER
    private fun fetchAssessmentAreas(templateId: AssessmentType) {
        // THE LOADER EXISTS ONLY WHILE THE FRAGMENT HAS AN ACTIVITY, AND A NULL LOADER MAKES THE
        // LATER DISMISS A NO-OP.
        val loader: Dialog? = activity?.let { showloader(it) }
        thread {
            DataFacade(activity).assessmentRepository.getAssessmentAreas(templateId)
            {
                assessmentAreaData = it.toMutableList()
                val templateDevelopmentalAreasFragment = TemplateDevelopmentalAreasFragment()
                var args = Bundle()
                args.putBoolean("read_only", false)
                // THE ENUM'S apply() INT GOES UNDER BOTH "template_type" AND "template_name". THE
                // AREAS SCREEN READS "template_type" TO LABEL ITSELF AND TO LOOK UP QUESTIONS.
                args.putInt("template_type", templateId.apply())
                args.putInt("template_name", templateId.apply())
                // THE AREAS TRAVEL AS A PARCELABLE ARRAY, AND TemplateDevelopmentalAreasFragment
                // TURNS THAT ARRAY BACK INTO A LIST.
                args.putParcelableArray("assessment_areas", assessmentAreaData.toTypedArray())
                templateDevelopmentalAreasFragment.arguments = args
                HomeScreen.homeScreen?.loadPage(templateDevelopmentalAreasFragment, "School")
            }
            // THE DISMISS FOLLOWS THE REPOSITORY CALL ON THE SAME WORKER THREAD, OUTSIDE ITS
            // CALLBACK.
            loader?.dismiss()
        }
    }
}
