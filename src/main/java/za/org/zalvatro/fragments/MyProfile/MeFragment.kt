/*
 * Shows the current school's franchisee profile and lets the user upload or view two documents: a
 * police clearance and a signed contract. On view creation the profile is fetched on a background
 * thread, and the callback stores it in dataset and fills the read-only views through binddata.
 * Taps go through onClick, which opens the editing page, opens an already stored document by its
 * address, or starts a gallery pick. The picked image comes back in onActivityResult, where the
 * click flags choose which upload runs. A successful upload writes the returned address into
 * dataset and calls updateProfile, which sends the whole profile and rebinds the views from the
 * reply.
 */
package za.org.zalvatro.fragments.MyProfile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.kittinunf.result.Result
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.PickSource
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.UserPreference.permitCamera
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.android.showToastMessage
import za.org.zalvatro.common.trimChars
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.service.SchoolService

/**
 * A display-only profile page; the text fields are disabled here, and any editing happens in
 * EditMeFragment.
 */
class MeFragment : Fragment(), View.OnClickListener {

    /**
     * Holds the last profile received from the server and is null until a fetch succeeds. Bindings
     * and uploads read it through safe calls, so a null value shows placeholders instead of
     * throwing.
     */
    var dataset: Franchisee? = null
    /**
     * Holds the response body of the most recent successful upload and is shared by both upload
     * paths.
     */
    var  attachmentUrl = ""


    /**
     * onActivityResult reads only isContractClicked, so any pick made while that flag is false is
     * uploaded as a police clearance.
     */
    var isPoliceClearanceClicked = false
    var isContractClicked = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    /**
     * The header is filled from DataManager.schoolInstance at once, while the profile fields wait
     * for the fetch started below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById(R.id.tv_schoolname) as TextView).text =
            DataManager.schoolInstance.name.toString();
        (requireView().findViewById(R.id.tv_schoolname_label) as TextView).text =
            getString(R.string.franchisee_profile)
        // This call returns at once because the network request runs on its own thread, so the
        // listeners below are wired before any profile data arrives.
        fetchProfileDetails()
        (requireView().findViewById(R.id.tv_first_name) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_preferred_name) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_last_name) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_mobile_number) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_whatsapp_number) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_email_address) as TextView).isEnabled = false
        (requireView().findViewById(R.id.tv_address) as TextView).isEnabled = false
        (requireView().findViewById(R.id.btnSave) as Button).setOnClickListener(this)
        (requireView().findViewById(R.id.btnBack) as Button).setOnClickListener(this)
        (requireView().findViewById(R.id.tvEdit) as TextView).setOnClickListener(this)
        (requireView().findViewById(R.id.tv_upload_signed_contract_view) as TextView).setOnClickListener(this)
        (requireView().findViewById(R.id.tv_upload_Police_Clearance) as TextView).setOnClickListener(this)
        (requireView().findViewById(R.id.btn_JobDescription) as TextView).setOnClickListener(this)
    }

    /**
     * Each document view does double duty: it starts an upload when no document is stored and
     * opens the stored one otherwise.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.meerkat.R.id.btnBack -> {
                this.activity?.onBackPressed()
            }
            za.org.zalvatro.meerkat.R.id.tvEdit -> {
                HomeScreen.homeScreen?.loadPage(EditMeFragment())
            }
            za.org.zalvatro.meerkat.R.id.tv_upload_Police_Clearance -> {
                // A null or empty address means nothing is uploaded yet, so the tap picks an
                // image; otherwise ACTION_VIEW opens the stored address. This is the same test
                // binddata uses to label the view "Upload" or "View".
                if (dataset?.police_clearance_document.isNullOrEmpty()) {
                    // The police path clears the contract flag so that onActivityResult routes the
                    // picked image to the police clearance upload.
                    isPoliceClearanceClicked = true;
                    isContractClicked = false
                    // permitCamera becomes true only after requestPermissions sees all three
                    // permissions granted. Until then a tap asks for permission and does not open
                    // the gallery, so the user has to tap again.
                    if (UserPreference.instance(activity!!).permitCamera) {
                        val pictureIntent =
                            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        // The request code comes from PickSource.GALLERY.apply(), and
                        // onActivityResult does not compare it.
                        startActivityForResult(
                            pictureIntent, PickSource.GALLERY.apply()
                        )
                    } else {
                        requestPermissions()
                    }
                } else {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(dataset?.police_clearance_document)
                        )
                    )

                }

            }
            za.org.zalvatro.meerkat.R.id.tv_upload_signed_contract_view -> {
                if (dataset?.signed_contract.isNullOrEmpty()) {
                    // Only the contract flag is set here, and onActivityResult checks it before
                    // anything else, so the contract upload is chosen whatever
                    // isPoliceClearanceClicked holds.
                    isContractClicked = true;
                    if (UserPreference.instance(activity!!).permitCamera) {
                        val pictureIntent =
                            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(
                            pictureIntent, PickSource.GALLERY.apply()
                        )
                    } else {
                        requestPermissions()
                    }
                } else {

                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(dataset?.signed_contract)
                        )
                    )
                }

            }
            // Opens a fixed document in whichever app handles ACTION_VIEW for it.
            za.org.zalvatro.meerkat.R.id.btn_JobDescription -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://downloads.example/236/Principal-job-description.pdf?v=1616157149")
                    )
                )
            }

        }
    }

    /**
     * Any result other than RESULT_CANCELED is decoded into a full Bitmap through the content
     * resolver and then uploaded. For example, after a contract tap isContractClicked is true, so
     * the contract upload runs; after a police tap it is false, so the police clearance upload
     * runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        val images = MediaStore.Images.Media.getBitmap(
            activity?.contentResolver!!, data?.data
        )
        if (isContractClicked) {
            uploadFranchiseeSignedContractDoc(images)
        } else {
            uploadFranchiseePoliceClearanceDoc(images)
        }
    }


    /**
     * franchisee_id is asserted non-null, so a school without one throws NullPointerException
     * before the loader appears. The try covers only exceptions thrown while calling
     * fetchFranchiseeProfile on the worker thread; failures reported later arrive through
     * errorCallback, which also dismisses the loader.
     */
    private fun fetchProfileDetails() {
        val id = DataManager.schoolInstance.franchisee_id!!
        val loading: Dialog? = activity?.showloader()
        thread {
            try {
                DataManager.schoolService.fetchFranchiseeProfile(
                    id, callback = {
                        dataset = it
                        if (dataset != null) {
                            // Runs only when the service returned a profile, so a null reply
                            // leaves the views as the layout defined them.
                            binddata()
                        }
                        loading?.dismiss()
                    }, errorCallback = {

                        loading?.dismiss()
                        showToastMessage(it)
                    })
            } catch (ex: Exception) {
                loading?.dismiss()
                showToastMessage("Something went wrong while franchisee information. Please contact support.")
            }
        }
    }

    /**
     * Writes every profile field into its view and uses "-" for missing values. Coded ids for
     * qualification, country, race, city and province become names through a firstOrNull search of
     * the DataManager lists, and an unmatched id also gives "-". Status integers become labels:
     * police_clearance_status and signed_contract_status give "N" only for 0, so null gives "Y".
     * eligible_to_assess_teachers gives "Y" only for 1, and fee_payment_or_loan_repayment_status
     * shows "Paid up" only for 1. The address joins the street, city name and province name with
     * spaces and passes the result to trimChars with ','.
     */
    private fun binddata() {
        // Copies of the shared province and city lists are used for the address lookup below.
        val provinceList = DataManager.provinceList.toMutableList()
        val cityList = DataManager.cityList.toMutableList()
        (requireView().findViewById(R.id.tv_owner_id) as TextView).text =
            dataset?.id?.toString() ?: "-"

        val qualification =
            DataManager.qualificationTypeList.firstOrNull { je -> je.id == dataset?.qualification_type_id };
        (requireView().findViewById(R.id.tv_qualification) as TextView).text =
            qualification?.name ?: "-"

        (requireView().findViewById(R.id.tv_current_salary) as TextView).text =
            dataset?.current_salary?.toString() ?: "-"
        (requireView().findViewById(R.id.tv_government_id) as TextView).text =
            dataset?.government_document_id ?: "-"
        (requireView().findViewById(R.id.tv_value_of_loan) as TextView).text =
            dataset?.value_of_loan?.toString() ?: "-"
        (requireView().findViewById(R.id.tv_monthly_repayment_amount) as TextView).text =
            dataset?.monthly_repayment_amount?.toString() ?: "0"
        (requireView().findViewById(R.id.tv_repayment_ampunt_tdate) as TextView).text =
            dataset?.repayment_amount_to_date ?: "-"
        (requireView().findViewById(R.id.tv_police_clearance) as TextView).text =
            if (dataset?.police_clearance_status == 0) "N" else "Y"
        // The Upload/View labels that follow apply the same empty-address test that onClick uses
        // to choose between picking an image and opening the document.
        ;
        (requireView().findViewById(R.id.tv_upload_Police_Clearance) as TextView).text =
            if (dataset?.police_clearance_document.isNullOrEmpty()) "Upload" else "View"
        (requireView().findViewById(R.id.tv_signed_contract) as TextView).text =
            if (dataset?.signed_contract_status == 0) "N" else "Y"
        (requireView().findViewById(R.id.tv_upload_signed_contract_view) as TextView).text =
            if (dataset?.signed_contract.isNullOrEmpty()) "Upload" else "View"
        (requireView().findViewById(R.id.tv_value_of_franchisee_loan) as TextView).text =
            dataset?.value_of_loan?.toString() ?: "-"
        (requireView().findViewById(R.id.tv_eligible_to_assess) as TextView).text =
            if (dataset?.eligible_to_assess_teachers == 1) "Y" else "N"
        (requireView().findViewById(R.id.tv_loan_repayment_status) as TextView).text =
            if (dataset?.fee_payment_or_loan_repayment_status == 1) "Paid up" else "In arrears"

        /*personal information*/
        (requireView().findViewById(R.id.tv_owner_name) as TextView).text =
            (dataset?.person?.first_name ?: "-") + " " + (dataset?.person?.last_name ?: "")
        (requireView().findViewById(R.id.tv_date_of_birth) as TextView).text =
            dataset?.person?.date_of_birth?.let { Utils.formatAppDate(it) } ?: "-"
        // When the person or the country id is missing, the lookup compares each entry's id with
        // null and usually finds nothing, which shows "-".
        val country =
            DataManager.countryList.firstOrNull { je -> je.id == dataset?.person?.country_of_birth_id };
        (requireView().findViewById(R.id.tv_country_of_birth) as TextView).text =
            country?.name ?: "-";
        // Race is resolved the same way against DataManager.raceTypeList, and an unknown id shows
        // "-".
        val raceType =
            DataManager.raceTypeList.firstOrNull { je -> je.id == dataset?.person?.race_type_id };
        (requireView().findViewById(R.id.tv_race_type) as TextView).text = raceType?.name ?: "-"
        (requireView().findViewById(R.id.tv_first_name) as TextView).text =
            dataset?.person?.first_name ?: "-"
        (requireView().findViewById(R.id.tv_preferred_name) as TextView).text =
            dataset?.person?.preferred_name ?: "-"
        (requireView().findViewById(R.id.tv_last_name) as TextView).text =
            dataset?.person?.last_name ?: "-"
        (requireView().findViewById(R.id.tv_mobile_number) as TextView).text =
            dataset?.person?.contact_no ?: "-"
        (requireView().findViewById(R.id.tv_whatsapp_number) as TextView).text =
            dataset?.person?.alternative_number ?: "-"
        (requireView().findViewById(R.id.tv_email_address) as TextView).text =
            dataset?.person?.email ?: "-"
        (requireView().findViewById(R.id.tv_address) as TextView).text =
            trimChars(
                "${dataset?.person?.person_address?.address ?: ""}  ${
                    cityList?.firstOrNull {
                        it.id!! == dataset?.person?.person_address?.city_id
                    }?.name ?: ""
                } ${
                    provinceList?.firstOrNull {
                        it.id!! == dataset?.person?.person_address?.region_id
                    }?.name ?: ""
                }", ','
            )
        (requireView().findViewById(R.id.tv_gender) as TextView).text =
            (dataset?.person?.gender ?: "-")

    }

    /**
     * Asks for camera and both storage permissions together through Dexter. Only a full grant
     * saves permitCamera, so later taps skip this step; a partial grant leaves the flag false and
     * shows no message. onSameThread delivers the listener callbacks on the thread that called
     * check.
     */
    private fun requestPermissions() {
        Dexter.withActivity(activity).withPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(object : MultiplePermissionsListener {
            // A null report is ignored.
            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                report?.let {
                    // The success toast is the only feedback, and the pick is not started here.
                    if (report.areAllPermissionsGranted()) {
                        UserPreference.instance(this@MeFragment.activity!!).permitCamera = true
                        Toast.makeText(
                            this@MeFragment.activity,
                            "Permissions are granted successfully.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // Called when Dexter wants a rationale for a permission.
            override fun onPermissionRationaleShouldBeShown(
                permissions: MutableList<PermissionRequest>?,
                token: PermissionToken?
            ) {
                // Continues the request straight away, without showing an explanation to the user.
                token?.continuePermissionRequest()
            }
        }).withErrorListener(object : PermissionRequestErrorListener {
            // Covers Dexter's own request errors, not the user denying permission.
            override fun onError(error: DexterError?) {
                Toast.makeText(
                    this@MeFragment.activity,
                    "Something went wrong while fetching the permissions.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }).onSameThread().check()
    }

    private fun uploadFranchiseePoliceClearanceDoc(pic: Bitmap) {
        // A random UUID keeps each upload in its own file. The bytes written are PNG, so the name
        // ends in .png, and the quality of 70 has no effect on that lossless format.
        val fileName = "file_" + UUID.randomUUID() + ".png"
        // The image is saved in the app's private "pics" directory and closed before the upload
        // starts, so the service reads a complete file from that path.
        val file = File(activity?.getDir("pics", Context.MODE_PRIVATE), fileName)
        FileOutputStream(file).apply {
            pic.compress(Bitmap.CompressFormat.PNG, 70, this)
            flush()
            close()
        }
        // The loader stays up until the upload callback runs, whether the upload succeeded or
        // failed.
        val loading = activity?.showloader()
        SchoolService()
            .uploadFranchiseePoliceClearanceDoc(file.absolutePath, fileName, dataset?.id.toString())
            .responseString { _, _, result ->
                if (result is Result.Success) {
                    // On success the response body is taken as the stored document's address.
                    attachmentUrl = result.get()
                    dataset?.police_clearance_document = attachmentUrl
                    // Clearing the flag here means a later pick is routed by the next tap, not by
                    // this one.
                    isPoliceClearanceClicked = false
                    // Sends the profile with the new address so the server copy changes and
                    // binddata relabels the view from "Upload" to "View".
                    updateProfile()
                } else if (result is Result.Failure) {
                    // A failure is printed and shown as a toast, and dataset is left unchanged.
                    println(result.getException())

                    Toast.makeText(
                        this@MeFragment.activity,
                        "Something went wrong. Please contact support.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                loading?.dismiss()
            }
    }

    /**
     * Works like the police clearance upload, with the same file naming and PNG output. It differs
     * only in the service method it calls and in writing the result into signed_contract.
     */
    private fun uploadFranchiseeSignedContractDoc(pic: Bitmap) {
        val fileName = "file_" + UUID.randomUUID() + ".png"
        val file = File(activity?.getDir("pics", Context.MODE_PRIVATE), fileName)
        FileOutputStream(file).apply {
            pic.compress(Bitmap.CompressFormat.PNG, 70, this)
            flush()
            close()
        }
        val loading = activity?.showloader()

        SchoolService()
            .uploadFranchiseeSignedContractDoc(file.absolutePath, fileName, dataset?.id.toString())
            .responseString { _, _, result ->
                if (result is Result.Success) {
                    attachmentUrl = result.get()
                    dataset?.signed_contract = attachmentUrl
                    isContractClicked = false
                    // As with the police clearance, the new address reaches the server only
                    // through this profile update.
                    updateProfile()

                } else if (result is Result.Failure) {
                    println(result.getException())

                    Toast.makeText(
                        this@MeFragment.activity,
                        "Something went wrong. Please contact support.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                loading?.dismiss()
            }

    }


    /**
     * Sends the whole dataset with the franchisee id, replaces dataset with the profile the server
     * returns, and rebinds every view from it. The loader is shown on the calling thread and
     * dismissed in whichever callback runs. The catch covers only exceptions thrown while calling
     * updateFranchiseeProfileData on the worker thread.
     */
    private fun updateProfile() {
        val id = DataManager.schoolInstance.franchisee_id!!
        val loading: Dialog? = activity?.showloader()
        thread {
            try {
                DataManager.schoolService
                    .updateFranchiseeProfileData(id, dataset, callback = {
                        dataset = it

                        loading?.dismiss()
                        binddata()
                    }, errorCallback = {
                        loading?.dismiss()
                        showToastMessage(it)
                    })

            } catch (ex: Exception) {
                loading?.dismiss()
                showToastMessage("Something went wrong. Please contact support.")
            }

        }

    }
}
