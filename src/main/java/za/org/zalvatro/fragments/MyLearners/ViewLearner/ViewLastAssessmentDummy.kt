/*
 * Renders a learner's latest assessment into this fragment's layout and exports it as a PDF, then
 * leaves the screen. onViewCreated hides the content, fills it through databind and posts
 * generatePDF, which snapshots the start page, learner details, each adapter row and the comment
 * section into images in that order. It writes them to an A4 document under the app's external
 * Downloads/SubDir, copies the file to shared Downloads and opens it in a viewer. databind and
 * generatePDF each read the same fragment arguments ("learner_id", "learner_assessment_responses")
 * and each reassign learner, so both need them set before the view is created.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfWriter

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import za.org.zalvatro.BuildConfig
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.AssessmentResponse
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Learner

class ViewLastAssessmentDummy : Fragment() {

	private var llPdfStartPage: LinearLayout? = null
	private var llPdf: LinearLayout? = null
	private var comment: LinearLayout? = null
	/**
	 * Starts as an empty Learner from init; databind and generatePDF replace it with the search
	 * result whose id matches the "learner_id" argument.
	 */
	lateinit var learner: Learner
	private var rv: RecyclerView? = null
	private var bitmap: Bitmap? = null

	init {
		learner = Learner()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return  inflater.inflate(R.layout.view_assessment_dummy, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view,savedInstanceState)

		llPdf = view.findViewById(R.id.learner_details);
		llPdfStartPage = view.findViewById(R.id.pdfStartPage)
		comment = view.findViewById(R.id.comment)

		rv = view.findViewById(za.org.zalvatro.meerkat.R.id.rvResultPdfList);

		val loader = activity?.let { showloader(it) }

		val main = requireView().findViewById<NestedScrollView>(R.id.mainpdf)
		// INVISIBLE rather than GONE keeps the content measured and laid out, so its drawing
		// caches can still be built while the user does not see it.
		main.visibility = View.INVISIBLE

		val comments = requireView().findViewById<EditText>(R.id.tv_comment)
		// Filled before the snapshot so the comment section's image carries the text passed in the
		// "comment" argument.
		comments.setText(arguments?.getString("comment"))

		databind()

		// Posting defers the export to a later message on the main thread, after onViewCreated
		// returns and the views have had a chance to lay out. After the file is written, the
		// loader is dismissed and the fragment backs out.
		Handler().postDelayed({
			generatePDF(rv!!)
			loader?.dismiss()
			activity?.onBackPressed()
		}, 1)




	}

	fun generatePDF(view: RecyclerView){

		// The !! throws if no search result has the id from the arguments, so the learner must
		// already be in DataManager's search results.
		val foundLearner = DataManager.getLearnerSearchResults().firstOrNull {
			it.id == arguments?.getString("learner_id")
		}
		learner = foundLearner!!

		val assessments = arguments?.getParcelableArray("learner_assessment_responses")
			?.toMutableList() as List<AssessmentResponse>


		// Uses the created_at of the last response that has one. For timestamps [a, null, b], "b"
		// is used; with none the name becomes "First_Last__assessment.pdf".
		var assessment_date = ""
		if (assessments.isNotEmpty()){
			// check if we have the last assessment
			val match = assessments.filter { assessmentResponse -> !assessmentResponse.created_at.isNullOrEmpty() }
			if (match.isNotEmpty()){
				assessment_date = match.last().created_at ?: ""
			}
		}

		val filename = "${learner.first_name}_${learner.last_name}_${assessment_date}_assessment.pdf"



		// creating bitmap from view of img
		llPdfStartPage!!.isDrawingCacheEnabled = true
		// The drawing cache captures each section at its current laid-out size, so the views must
		// already have been measured.
		llPdfStartPage!!.buildDrawingCache()
		val bitmapStartPage = llPdfStartPage!!.drawingCache
		val bytearroutstreamStartPage = ByteArrayOutputStream()

		bitmapStartPage.compress(Bitmap.CompressFormat.PNG, 100, bytearroutstreamStartPage)
		val imgStartPage = Image.getInstance(bytearroutstreamStartPage.toByteArray())

		// create bitmap from view of the rest of the pdf
		llPdf!!.isDrawingCacheEnabled = true
		llPdf!!.buildDrawingCache()
		val bitmap1 = llPdf!!.drawingCache
		val bytearroutstream = ByteArrayOutputStream()
		bitmap1.compress(Bitmap.CompressFormat.PNG, 100, bytearroutstream)
		val img = Image.getInstance(bytearroutstream.toByteArray())

		// create bitmap from view of comment pdf
		comment!!.isDrawingCacheEnabled = true;
		comment!!.buildDrawingCache();
		val commentBitmap = comment!!.drawingCache;
		val bytearroutstreamComment = ByteArrayOutputStream();
		commentBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearroutstreamComment);
		val commentImg = Image.getInstance(bytearroutstreamComment.toByteArray())


		// Returns before any file is created when the RecyclerView has no adapter, so nothing is
		// written or opened.
		val adapter = view.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?

		if (adapter == null) return

		val itemCount = adapter.itemCount

		var bigBitmap: Bitmap?
		val bigCanvas: Canvas
		val paint = Paint()
		var iHeight = 0

		// Use 1/8th of the available memory for this memory cache.
		val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8

		val bitmapCache: LruCache<String, Bitmap> = LruCache(cacheSize)
		for (i in 0 until itemCount) {

			// Rows are built and bound fresh rather than taken from the visible views, so rows
			// scrolled off screen are included. Width is forced to the RecyclerView's width, and
			// the unspecified height lets each row take its natural height.
			val holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
			adapter.onBindViewHolder(holder, i)
			holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
			// this method call will assign the measured height to your ItemView so that what you see on screen is what you get on your exported image
			holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)
			holder.itemView.isDrawingCacheEnabled = true
			holder.itemView.buildDrawingCache()
			val drawingCache = holder.itemView.drawingCache
			// Rows are keyed by their index as a string; a row whose cache is null is left out and
			// later skipped by the catch below.
			drawingCache?.let { bitmapCache.put(i.toString(), it) }


			// Total height of all rows, in pixels.
			iHeight += holder.itemView.measuredHeight

		}

		// With no items iHeight stays 0, and createBitmap rejects a zero height, so it takes at least 1.
		bigBitmap = Bitmap.createBitmap(view.measuredWidth, iHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
		bigCanvas = Canvas(bigBitmap)
		bigCanvas.drawColor(Color.WHITE)


		var document = Document(PageSize.A4)


		// openGeneratedPDF rebuilds this same Downloads/SubDir path from the file name, so the two
		// must stay in step.
		val pathfile = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
		val destination = File(pathfile, "SubDir")
		destination.mkdir()
		val file = File(destination,filename)
		try {
			PdfWriter.getInstance(document, FileOutputStream(file))
		} catch (e: DocumentException) {
			e.printStackTrace()
		} catch (e: FileNotFoundException) {
			e.printStackTrace()
		}



		// Percent that fits an image to the space between the margins. With A4 at 595 pt wide and
		// 36 pt margins, a 1046 px image gets 523 / 1046 × 100 = 50%.
		var scaler = (document.pageSize.width - document.leftMargin() - document.rightMargin() - 0) / img.width * 100
		// scaling images with right document margins and assigning center alignments
		img.scalePercent(scaler)
		img.alignment = 5


		// scaling images with right document margins and assigning center alignments
		imgStartPage.scalePercent(scaler)
		imgStartPage.alignment = 5

		// scaling images with right document margins and assigning center alignments
		commentImg.scalePercent(scaler);
		commentImg.alignment = 5;

		// Elements can only be added to an open document.
		if (!document.isOpen) {
			document.open()
		}

		// start page and learner details come first
		document.add(imgStartPage)
		document.add(img)

		for (i in 0 until itemCount) {


			// convert bitmap caches from adapter to pdf
			try {
				// A row missing from the cache yields null, and assigning it to the non-null type
				// throws. The catch logs it and the page continues without that row.
				val bitmap: Bitmap = bitmapCache.get(i.toString())
				val bitAddedStream = ByteArrayOutputStream()
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitAddedStream)


				val addImg = Image.getInstance(bitAddedStream.toByteArray())

				// Recomputed per row, since each row bitmap can differ in width.
				scaler = (document.pageSize.width - document.leftMargin() - document.rightMargin() - 0) / addImg.width * 100
				// scaling images with right document margins and assigning center alignments
				addImg.scalePercent(scaler)
				addImg.alignment = 5

				if (!document.isOpen) {
					document.open()
				}
				// adding to pdf
				document.add(addImg);
			} catch (ex: Exception) {
				ex.message?.let { Log.e("TAG-ORDER PRINT ERROR", it) }
			}
		}

		document.add(commentImg);

		// Closing finishes writing the PDF; it must happen before the file is copied and opened.
		if (document.isOpen) {
			document.close()
		}

		// The viewer is handed the copy in the app's own directory through FileProvider, not the
		// copy in shared Downloads.
		copyFileToDownloads(context!!, file)
		openGeneratedPDF(filename)


	}

	/**
	 * Content URIs ask the resolver. Other URIs go by extension, for example ".pdf" gives "pdf"
	 * and then "application/pdf".
	 */
	fun getMimeType(uri: Uri): String? {
		return if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
			context!!.contentResolver.getType(uri)
		} else {
			MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase().let {
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
			}
		}
	}


	@Throws(IOException::class)
	fun copyFileToDownloads(context: Context, downloadedFile: File): Uri? {
		val resolver = context.contentResolver

		// Find the URI to save the file to
		val uri = if (Build.VERSION.SDK_INT >= 29) {
			val values = ContentValues().apply {
				put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile.name)
				put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(downloadedFile.toUri()))
				put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
			}

			resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
		} else {
			val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), downloadedFile.name)
			FileProvider.getUriForFile(context, context.packageName + ".provider", file)
		}

		// When no URI could be obtained nothing is copied and null is returned.
		uri?.let { fileLocation ->
			resolver.openOutputStream(fileLocation).use { output ->
				val buffer = ByteArray(1024)
				var size: Int
				val input = BufferedInputStream(downloadedFile.absoluteFile.inputStream())
				// Copies in 1024-byte chunks until read reports end of stream with -1.
				while (true) {
					size = input.read(buffer, 0, buffer.size)
					if (size == -1) break
					output?.write(buffer, 0, size)
				}
				output?.flush()
				input.close()
			}
		}

		return uri
	}


	private fun openGeneratedPDF(pdfName: String) {
		val pathfile = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
		val file = File(File(pathfile, "SubDir"), pdfName)


		val intent = Intent()
		val uri = FileProvider.getUriForFile(context!!, "${context!!.applicationContext.packageName}.provider", file)
		intent.action = Intent.ACTION_VIEW
		intent.setData(uri)
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		try {
			context!!.startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(context, "No Application available to view pdf",Toast.LENGTH_LONG).show()
		}
	}

	@RequiresApi(Build.VERSION_CODES.Q)
	fun saveBitmapToDownloads(bitmap: Bitmap) {
		val filename = "Test.jpg"
		val contentValues = ContentValues().apply {
			put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
			put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
			put(MediaStore.MediaColumns.IS_PENDING, true)
		}

		val contentResolver = context!!.contentResolver
		val collectionUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
		val itemUri = contentResolver.insert(collectionUri, contentValues)!!
		try {
			// Saving the bitmap
			val outputStream = contentResolver.openOutputStream(itemUri)!!
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
			outputStream.close()

			contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
			contentResolver.update(itemUri, contentValues, null, null)
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	/** Binds learner and assessment data to the views **/

	private fun databind() {
		val assessments = arguments?.getParcelableArray("learner_assessment_responses")
			?.toMutableList() as List<AssessmentResponse>


		val foundLearner = DataManager.getLearnerSearchResults().firstOrNull {
			it.id == arguments?.getString("learner_id")
		}
		learner = foundLearner!!

		var match: AgeGroupInfo? = null
		// getInt yields 0 when the key is absent. A positive value replaces the learner's current
		// age group with that one and blanks the class label below.
		val previousAgeGroup = arguments?.getInt("previous_age_group") as Int

		match = DataManager.getAgeGroupInfoList().firstOrNull{
			it.id == learner.age_group_id
		}

		val learnerClass: ClassInfo? = DataManager.getClassInfoList().firstOrNull {
			it.id == learner.class_id
		}
		if (previousAgeGroup > 0){
			match = DataManager.getAgeGroupInfoList().firstOrNull{
				it.id == previousAgeGroup
			}
		}

		// map to store numeric values
		val numericValues = mapOf(getString(R.string.yes) to 2, getString(R.string.developing) to 1, getString(R.string.no) to 0)

		// add numeric marks for each response
		for (assessmentResponse in assessments) {
			// The marks are written onto the response objects themselves, which the adapter later
			// receives.
			assessmentResponse.marks = numericValues[assessmentResponse.response] ?:0
		}

		requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Completed on"
		var assessment_date = ""
		if (assessments.isNotEmpty()){
			// check if we have the last assessment
			val match = assessments.filter { assessmentResponse -> !assessmentResponse.created_at.isNullOrEmpty() }
			if (match.isNotEmpty()){
				assessment_date = match.last().created_at ?: ""
			}
		}

		// An empty list or no dated response switches the heading to "Assessment Not Started".
		if (assessments.size == 0 || assessment_date.isEmpty()) {
			requireView().findViewById<TextView>(R.id.tv_completed_text).text = "Assessment Not Started"
		}

		requireView().findViewById<TextView>(R.id.tv_date).text = Utils.formatAppDate(assessment_date)
		requireView().findViewById<TextView>(R.id.tv_age_group).text = match?.label
		requireView().findViewById<TextView>(R.id.tv_class).text = learnerClass?.name

		if(previousAgeGroup > 0 )
			requireView().findViewById<TextView>(R.id.tv_class).text = ""

		requireView().findViewById<TextView>(R.id.assessment_date).text = Utils.formatAppDate(assessment_date)

		// Case-insensitive flavor check. For LION the school comes from the learner record; for
		// any other flavor it comes from DataManager's current school.
		if(BuildConfig.FLAVOR.toUpperCase() == BuildFlavor.LION.toString().toUpperCase()){
			requireView().findViewById<TextView>(R.id.school_name).text = learner.myschool_name.toString()
			requireView().findViewById<TextView>(R.id.schoolfield).text = learner.myschool_name.toString()
		} else {
			requireView().findViewById<TextView>(R.id.school_name).text = DataManager.getSchoolInstance().name
			requireView().findViewById<TextView>(R.id.schoolfield).text = DataManager.getSchoolInstance().name
		}

		requireView().findViewById<TextView>(R.id.name).text = "${learner.first_name} ${learner.last_name}"
		requireView().findViewById<TextView>(R.id.agegroupText).text = match?.label
		requireView().findViewById<TextView>(R.id.date).text  = Utils.formatAppDate(assessment_date)
		requireView().findViewById<TextView>(R.id.tv_learner_name).text = "${learner.first_name} ${learner.last_name}"

		// group consecutive responses by development area
		val devAreas = mutableListOf<MutableList<AssessmentResponse>>()
		val devAreaSubAreaQuestions: MutableList<AssessmentResponse> = mutableListOf()
		for (i in 0 until assessments.size) {
			if (i < assessments.size - 1) {
				if (assessments[i].development_area_id == assessments[i+1].development_area_id) {
					devAreaSubAreaQuestions.add(assessments[i])
				} else {
					devAreaSubAreaQuestions.add(assessments[i])
					// A copy is stored because the same buffer list is cleared and reused for the
					// next group.
					devAreas.add(devAreaSubAreaQuestions.toMutableList())
					devAreaSubAreaQuestions.clear()
				}
			} else {
				devAreaSubAreaQuestions.add(assessments[i])
				devAreas.add(devAreaSubAreaQuestions.toMutableList())
				devAreaSubAreaQuestions.clear()
			}

		}


		val adapter = ViewLastAssessmentDummyDatabindAdapter(devAreas, devAreas)

		// binding data to recyclerview
		val cv = requireView().findViewById<RecyclerView>(R.id.rvResultPdfList)
		// generatePDF later reads this adapter to render every row into the PDF.
		cv.adapter = adapter
	}
}
