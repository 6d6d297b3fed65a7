/*
 * Shows a dialog for choosing an image from the photo picker or from the camera, and returns the
 * result as a file path. newInstance stores the request id, a name seed and a mode in the
 * arguments. A mode of 1 or 2 launches the gallery or the camera from onCreate, and any other mode
 * waits for a row click. The camera path keeps the target file in pendingCameraFile between the
 * launch and the callback. Every path ends in closeImagePicker.
 */
package com.fensatia.imagePicker

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.fensatia.R
import java.io.File
import java.io.FileOutputStream

/**
 * A simple dialog with two choices — the photo library or the camera — for
 * picking an image. Each launches an AndroidX activity-result contract; a
 * picked image is copied into the FensaTia images folder, a captured image
 * is written there directly, and the resulting file is handed back to the
 * listener via [ImagePickerListener.onImageSelected].
 *
 * The contracts are launched without asking for runtime permissions first.
 */
class ImagePickerFragment : DialogFragment(), View.OnClickListener {

    interface ImagePickerListener {
        fun onImageSelected(requestId: Int, uri: String?, imageName: String?)
    }

    /**
     * Set in onAttach and cleared in onDetach; the safe call in deliver drops a result that
     * arrives while detached.
     */
    private var mListener: ImagePickerListener? = null

    /** File the camera writes its capture into while the camera is open. */
    private var pendingCameraFile: File? = null

    /**
     * Registered in a property initializer because the result API requires registration before the
     * fragment is created; a null uri means the user backed out.
     */
    private val photoPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) closeImagePicker() else copyPickedPhoto(uri)
    }

    private val cameraTaker = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { taken ->
        val file = pendingCameraFile
        // Cleared before the checks so that a later launch never sees this file.
        pendingCameraFile = null
        // A file is delivered only when the contract reports success and the capture left a
        // non-empty file.
        if (taken && file != null && file.exists() && file.length() > 0) {
            deliver(file)
        } else {
            file?.delete() // drop the placeholder left by a cancelled capture
            closeImagePicker()
        }
    }

    var tvTitle: TextView? = null
    var tvGallery: TextView? = null
    var tvCamera: TextView? = null
    private var tvCancel: TextView? = null

    private var llCamera: LinearLayout? = null
    private var llGallary: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated picker launches nothing again: its pending result is still on its way to the
        // restored file. With the default 0, or any value other than 1 or 2, nothing launches
        // until a row is clicked.
        pendingCameraFile = savedInstanceState?.getString(KEY_PENDING_CAMERA_FILE)?.let { File(it) }
        if (savedInstanceState != null) {
        } else if (requireArguments().getInt(GALLERY_CAMERA, 0) == 1) {
            requestPermissionAndOpenGallery()
        } else if (requireArguments().getInt(GALLERY_CAMERA, 0) == 2) {
            requestPermissionAndOpenCamera()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PENDING_CAMERA_FILE, pendingCameraFile?.path)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.capture_dialogue, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    fun show(mFragmentManager: FragmentManager?) {
        // Uses TAG as the fragment tag; a null manager throws.
        super.show(mFragmentManager!!, TAG)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity takes precedence over the parent fragment; if neither implements the
        // listener, attaching throws.
        mListener = when {
            context is ImagePickerListener -> context
            parentFragment is ImagePickerListener -> parentFragment as ImagePickerListener
            else -> throw RuntimeException("$context must implement ImagePickerListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_camera -> {
                requestPermissionAndOpenCamera()
            }
            R.id.ll_gallary -> {
                requestPermissionAndOpenGallery()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Launch
    // ---------------------------------------------------------------------------------------------

    private fun requestPermissionAndOpenGallery() {
        try {
            // Any failure to launch ends in a toast and a dismissal instead of a crash.
            photoPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Could not open the photo picker", Toast.LENGTH_SHORT).show()
            closeImagePicker()
        }
    }

    private fun requestPermissionAndOpenCamera() {
        try {
            // Only the path is chosen here; TakePicture writes the image through the content uri.
            val file = newPhotoFile()
            // Stored before launching so that the result callback can find the file.
            pendingCameraFile = file
            // The authority must match a provider declared as <package>.provider whose paths cover
            // the images folder; otherwise getUriForFile throws and the catch below runs.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.provider",
                file
            )
            cameraTaker.launch(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            pendingCameraFile = null
            Toast.makeText(context, "Could not open the camera", Toast.LENGTH_SHORT).show()
            closeImagePicker()
        }
    }

    /** A fresh, empty file under the FensaTia images folder. */
    private fun newPhotoFile(): File {
        // The getter always creates the instance, so the !! cannot fail.
        val mDirectory = File(ImageConst.instance!!.STORAGE_DIRECTORY_PATH)
        if (!mDirectory.exists()) {
            // mkdirs also creates the FensaTia parent if it is missing.
            mDirectory.mkdirs()
        }
        val imageName =
            MediaHelper.createMediaFileName(requireArguments().getString(KEY_INITIAL_NAME, "") ?: "")
        return File(mDirectory, imageName)
    }

    private fun copyPickedPhoto(uri: Uri) {
        try {
            val destination = newPhotoFile()
            // A content resolver may return null for a uri it cannot open, so that case is checked
            // separately.
            val source = requireContext().contentResolver.openInputStream(uri)
            if (source == null) {
                Toast.makeText(context, "Image not available", Toast.LENGTH_SHORT).show()
                closeImagePicker()
                return
            }
            // use closes both streams even if the copy throws.
            source.use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            }
            deliver(destination)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Image not available", Toast.LENGTH_SHORT).show()
            closeImagePicker()
        }
    }

    private fun deliver(file: File) {
        // Sends back the request id from the arguments (0 if it was never set), the absolute path
        // and the bare file name.
        mListener?.onImageSelected(
            requireArguments().getInt(KEY_PICKER_REQUEST_CODE, 0),
            file.absolutePath,
            file.name
        )
        closeImagePicker()
    }

    private fun closeImagePicker() {
        // Allows state loss because results can arrive after onSaveInstanceState, for example on
        // return from the camera, when a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    private fun initView(view: View) {
        tvTitle = view.findViewById(R.id.tv_title)

        llGallary = view.findViewById(R.id.ll_gallary)
        llCamera = view.findViewById(R.id.ll_camera)

        // Only the two rows get click handlers; both route to onClick.
        llGallary?.setOnClickListener(this)
        llCamera?.setOnClickListener(this)
    }

    companion object {
        val TAG = ImagePickerFragment::class.java.name
        private const val KEY_PICKER_REQUEST_CODE = "picker_request_code"
        private const val KEY_INITIAL_NAME = "intial_name"
        private const val GALLERY_CAMERA = "flag_gallery_camera"
        private const val KEY_PENDING_CAMERA_FILE = "pending_camera_file"

        /**
         * galleryCamera 1 opens the gallery and 2 the camera immediately; requestId is returned
         * unchanged in onImageSelected.
         */
        fun newInstance(requestId: Int, initialName: String?, galleryCamera: Int): ImagePickerFragment {
            val fragment = ImagePickerFragment()
            val args = Bundle()
            args.putInt(KEY_PICKER_REQUEST_CODE, requestId)
            args.putString(KEY_INITIAL_NAME, initialName)
            args.putInt(GALLERY_CAMERA, galleryCamera)
            fragment.arguments = args
            return fragment
        }

        private const val ACTION_CAPTURE_IMAGE = 922
        private const val ACTION_CHOOSE_IMAGE = 873
        private const val REQUEST_CAPTURE_PERM = 736
        private const val REQUEST_GALLERY_PERM = 998
    }
}
