/*
 * Signs a user in: the sign-in button validates the email and password fields, deletes storage
 * folders, then sends a login request with the device's Android ID and device info. On success,
 * the response's user fields and token are written through PreferenceHelper. Any returned books
 * are inserted into the local database on a background thread, and only then is IntroActivity
 * started and this screen finished. Every failure path hides the progress dialog shown before the
 * request and reports an error.
 */
package com.fensatia.ui

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.request.LoginRequest
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.base.BaseActivity
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog

class SignInActivity : BaseActivity() {
    companion object {
        private const val TAG = "SignInActivity"
        /**
         * Only builds the Intent, so callers must pass it to startActivity themselves.
         */
        fun start(context: Context) = Intent(context, SignInActivity::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        initView()
    }


    private fun initView() {

        // Validation comes first, so nothing is deleted and no request is sent while a field is
        // empty or the email is malformed.
        btn_sign_in.setOnClickListener {

            if (isValid())
            {

                requestStoragePermissions()

            }

        }
        tv_create_acount.setOnClickListener {

                startActivity(CreateAccountActivity.start(this@SignInActivity))
                // Finishing here drops sign-in from the back stack, so back from account creation
                // does not return. The forgot-password link below does not finish, so back from
                // there does return.
                finish()

            }
        tv_forgot_password.setOnClickListener {

            startActivity(ForgotPasswordActivity.start(this@SignInActivity))

        }
    }

    private fun callLoginApi() {
        // An empty ID, which getDeviceId returns when the lookup throws, stops sign-in silently
        // before the progress dialog is shown, so there is nothing to hide.
        val deviceId = getDeviceId(this@SignInActivity)!!
        if (deviceId.isEmpty())
        {
            return
        }

        this@SignInActivity.showProgressDialog()


        // Both fields are trimmed the same way isValid checks them.
        val request = LoginRequest(et_user_name.text.toString().trim(),et_password.text.toString().trim(),Constants.DEVICE_TYPE,deviceId,getDeviceInfo())

        WebAPIManager.newInstance().getLogin(request, object : RemoteCallback<LoginResponse>() {


            override fun onSuccess(response: LoginResponse?) {
                deleteDownloadFolder()

                PreferenceHelper.getInstance().isLogin = true
                // toString on a null value gives the text "null", so these preferences are written
                // even when the response or a field is null. The token below is passed as-is.
                PreferenceHelper.getInstance().userId = response?.id.toString()
                PreferenceHelper.getInstance().userName = response?.name.toString()
                PreferenceHelper.getInstance().userMail = response?.email.toString()
                PreferenceHelper.getInstance().authToken = response?.token

                PreferenceHelper.getInstance().rating = response?.rating.toString()
                PreferenceHelper.getInstance().profileResponse = response

                    PreferenceHelper.getInstance().isFirstTime = true


                // Unlike the fields above, the image is written only when the response has one.
                if (response?.image != null) {
                    PreferenceHelper.getInstance().userImage = response?.image.toString()

                }
                // With books, hiding the dialog and navigating wait until saveDataToDb finishes
                // its insert. With none, they happen here at once.
                if (response!!.books.size > 0) {
                    saveDataToDb(response.books)
                } else {
                    this@SignInActivity.hideProgressDialog()
                    finish()
                    startActivity(IntroActivity.start(this@SignInActivity, false))
                }
            }

            // Both unauthorized and general failures show the throwable's own message.
            override fun onUnauthorized(throwable: Throwable) {
                this@SignInActivity.onError(throwable.message!!)
                this@SignInActivity.hideProgressDialog()
            }


            override fun onFailed(throwable: Throwable) {
                this@SignInActivity.hideProgressDialog()
                this@SignInActivity.onError(throwable.message!!)
            }

            override fun onInternetFailed() {
                this@SignInActivity.hideProgressDialog()
                this@SignInActivity.showInternetError()
            }

            override fun onEmptyResponse() {
                this@SignInActivity.hideProgressDialog()
                this@SignInActivity.onError(R.string.empty_response_string)
            }
        })
    }

    /**
     * Returns the Android ID, or an empty string if the lookup throws.
     */
    fun getDeviceId(context :Context): String? {
        return try{
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }catch (e :Exception){
            ""
        }

    }

     /**
      * Checks run in order and stop at the first failure, so only one error shows. For example, an
      * empty email and empty password report only the fill-email message.
      */
     fun isValid(): Boolean {

        if(et_user_name.text.toString().trim().isEmpty()){

            this.onError(  getString(R.string.please_fill_email))
            return false
        }else if(!Constants.isValidEmail(et_user_name.text.toString().trim())){

            this.onError(  getString(R.string.please_fill_valid_email))
            return false
        }else if(et_password.text.toString().trim().isEmpty()){

            this.onError(  getString(R.string.please_fill_password))
            return false

        }
        return true
    }


    /**
     * The insert runs in doInBackground off the main thread. onPostExecute runs on the main thread
     * afterwards to hide the dialog and navigate. doInBackground always returns null, and
     * onPostExecute does not branch on it.
     */
    private fun saveDataToDb(response: List<Book>) {
        val insertBookTask = object : AsyncTask<Void, Void, Boolean?>() {
            override fun doInBackground(vararg params: Void?): Boolean? {
                AppDatabase.getDatabase()!!.bookDao().insertAll(response)


                return null
            }
            override fun onPostExecute(result: Boolean?) {
                this@SignInActivity.hideProgressDialog()
                finish()
                startActivity(IntroActivity.start(this@SignInActivity, false))
                super.onPostExecute(result)
            }
        }
        insertBookTask.execute()
    }


    /**
     * Folders are deleted before the request is sent, so they are gone whether or not the login
     * then succeeds.
     */
    private fun requestStoragePermissions() {
        deleteAllStorageFolders()
        callLoginApi()
    }

}
