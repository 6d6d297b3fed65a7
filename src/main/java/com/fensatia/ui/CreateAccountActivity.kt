/*
 * Registers a new user account from a form. Input is validated field by field, the device's
 * Android ID is read, and the details are sent through WebAPIManager with the picked profile image
 * URI, if any. On success the returned profile and token are stored in PreferenceHelper. Any books
 * that come back are written to the local database on a background task before the intro screen
 * opens; with no books the intro screen opens at once. Both paths clear the task and finish this
 * screen, and back navigation always leads to sign-in.
 */
package com.fensatia.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.imagePicker.ImagePickerFragment
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.base.BaseActivity
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog

class CreateAccountActivity : BaseActivity(), ImagePickerFragment.ImagePickerListener {

    companion object {

        private const val TAG = "CreateAccountActivity"

        /**
         * Only builds the Intent; the caller must still pass it to startActivity.
         */
        fun start(context : Context): Intent {
            return Intent(context, CreateAccountActivity::class.java)
        }
    }

    /**
     * Passed to the image picker as its request id; onImageSelected receives it but does not check
     * it.
     */
    var REQ_CAPTURE = 1012
    /**
     * Stays empty until an image is picked, and is sent to registerUser as it stands, so a user
     * with no photo registers with an empty string.
     */
    var imageUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)
        initView()


        // Runs after initView on every onCreate, including when the activity is recreated after a
        // configuration change.
        requestStoragePermissions()
    }

    private fun initView() {
        ic_back.setOnClickListener {
            onBackPressed()
        }

        tv_terms.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW,
                Uri.parse("http://reader.example" + Constants.TERMS_URL))
            startActivity(i)
        }

        img_profile.setOnClickListener {
            // This activity implements ImagePickerListener, and the chosen image arrives through
            // onImageSelected.
            ImagePickerFragment.newInstance(REQ_CAPTURE, "CRED_IMG_", 0)
                .show(supportFragmentManager)
        }


        btn_sign_in.setOnClickListener {
            createAccount()
        }

    }



    /**
     * Returns the secure ANDROID_ID, or an empty string if the lookup throws; createAccount stops
     * at an empty result.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? {

        return try {
            Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)

        } catch (e : Exception) {
            ""
        }

    }

    /**
     * Keeps the URI for the registration request and shows it in img_profile cropped to a circle.
     */
    override fun onImageSelected(requestId: Int, uri: String?, imageName: String?) {
        imageUrl = uri!!
        Glide.with(this)
            .load(uri)
            .circleCrop()
            .into(img_profile)
    }

    /**
     * Checks run in order and only the first failure is shown, then false is returned. For
     * example, password "12345" with an empty confirm field reports the missing confirmation, not
     * the short length, because emptiness is checked first. The length rule counts untrimmed
     * characters, while the match check compares trimmed values.
     */
    fun isValid(): Boolean {
        when {
            et_user_name.text.toString().isEmpty() -> {
                this.onError(getString(R.string.please_fill_name))
            }
            et_email.text.toString().isEmpty() -> {
                this.onError(getString(R.string.please_fill_email))
            }
            !Constants.isValidEmail(et_email.text.toString().trim()) -> {
                this.onError(getString(R.string.please_fill_valid_email))
            }
            et_password.text.toString().isEmpty() -> {
                this.onError(getString(R.string.please_fill_password))
            }
            et_confirm_password.text.toString().isEmpty() -> {
                this.onError(getString(R.string.please_fill_confirm_password))
            }
            et_password.text.toString().length < 6 -> {
                this.onError(getString(R.string.pass_minimum_length))
            }
            et_confirm_password.text.toString().trim() != et_password.text.toString().trim() -> {
                this.onError(getString(R.string.pass_confirm_pass_do_not_match))
            }
            else -> return true
        }
        return false
    }

    private fun saveDataToDb(response: List<Book>) {

        // Stores the user's books off the main thread, then opens the intro screen
        val insertBookTask = object : AsyncTask<Void, Void, Boolean?>() {
            // The database insert must stay off the main thread; the returned null is ignored by
            // onPostExecute.
            override fun doInBackground(vararg p0: Void?): Boolean? {
                AppDatabase.getDatabase()!!.bookDao().insertAll(response)
                return null
            }

            // Runs on the main thread only after insertAll returns, so the intro screen opens once
            // the books are stored and the progress dialog has stayed up the whole time.
            override fun onPostExecute(result: Boolean?) {
                hideProgressDialog()
                val i = IntroActivity.start(this@CreateAccountActivity, false)
                // CLEAR_TASK with NEW_TASK starts IntroActivity in a fresh task, so back from
                // there cannot return to this screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finish()
                super.onPostExecute(result)
            }
        }
        insertBookTask.execute()


    }

    // Only clears the app's storage folders; no permission is requested here
    private fun requestStoragePermissions() {
        deleteAllStorageFolders()
    }

    /**
     * Nothing is sent unless isValid passes and a non-empty device ID is found. An empty ID
     * returns quietly, before any progress dialog or message appears.
     */
    fun createAccount() {

        if (isValid()) {

            val deviceId = getDeviceId(this)
            if(deviceId!!.isEmpty()) {
                return
            }
            // Every callback branch below hides this dialog; on the book-saving path it is hidden
            // later, in onPostExecute.
            showProgressDialog()

            WebAPIManager.newInstance().registerUser(
                et_email.text.toString().trim(),
                et_user_name.text.toString().trim(),
                et_password.text.toString().trim(),
                imageUrl,
                Constants.DEVICE_TYPE,
                deviceId,
                getDeviceInfo(),
                object : RemoteCallback<LoginResponse>() {
                    override fun onSuccess(response: LoginResponse?) {
                        PreferenceHelper.getInstance().isLogin = true
                        // Kotlin's toString on a null value gives the text "null", so a missing
                        // id, name, email or rating is stored as that string rather than left
                        // empty.
                        PreferenceHelper.getInstance().userId = response?.id.toString()
                        PreferenceHelper.getInstance().userName = response?.name.toString()
                        PreferenceHelper.getInstance().userMail = response?.email.toString()
                        PreferenceHelper.getInstance().authToken = response?.token
                        PreferenceHelper.getInstance().rating = response?.rating.toString()
                        PreferenceHelper.getInstance().profileResponse = response
                        // Set on every successful registration, after the login fields are saved.
                        PreferenceHelper.getInstance().isFirstTime = true
                        // The stored userImage changes only when the server returns an image, so
                        // an earlier value is kept otherwise.
                        if (response?.image != null) PreferenceHelper.getInstance().userImage =
                            response.image.toString()

                        // A non-empty book list takes the asynchronous database path, which
                        // finishes navigation itself. An empty list hides the dialog and navigates
                        // here with the same flags.
                        if (response!!.books.size > 0) {
                            saveDataToDb(response.books)
                        } else {
                            hideProgressDialog()
                            val i = IntroActivity.start(this@CreateAccountActivity, false)
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                            finish()
                        }
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        // Shows the error and hides the dialog without changing any stored login
                        // state, so the form stays open for another try.
                        this@CreateAccountActivity.onError(throwable.message!!)
                        hideProgressDialog()
                    }

                    override fun onFailed(throwable: Throwable) {
                        hideProgressDialog()
                        this@CreateAccountActivity.onError(throwable.message!!)
                    }

                    override fun onInternetFailed() {
                        hideProgressDialog()
                        this@CreateAccountActivity.showInternetError()
                    }

                    override fun onEmptyResponse() {
                        hideProgressDialog()
                        this@CreateAccountActivity.onError(R.string.empty_response_string)
                    }
                }
            )
        }
    }

    /**
     * Back always opens SignInActivity and finishes this screen instead of returning to the
     * previous stack entry. The ic_back button calls this same method.
     */
    override fun onBackPressed() {
        val i = SignInActivity.start(this)
        startActivity(i)
        finish()
    }
}

// View lookups for the create-account layout
/**
 * Each lookup calls findViewById again on every access. The Fragment versions go through
 * requireView, which throws when the fragment has no view.
 */
private val Fragment.et_confirm_password: AppCompatEditText get() = requireView().findViewById(R.id.et_confirm_password)

private val Fragment.et_email: AppCompatEditText get() = requireView().findViewById(R.id.et_email)

private val Fragment.ic_back: AppCompatImageView get() = requireView().findViewById(R.id.ic_back)

private val Fragment.img_profile: AppCompatImageView get() = requireView().findViewById(R.id.img_profile)

private val Activity.tv_terms: AppCompatTextView get() = findViewById(R.id.tv_terms)

private val Fragment.tv_terms: AppCompatTextView get() = requireView().findViewById(R.id.tv_terms)
