/*
 * Sends a password reset request for the email address the user types. The reset button runs
 * isValid, shows the progress dialog and posts a ForgotPasswordRequest through WebAPIManager. Each
 * callback reports its outcome in a message, and success also clears the field. The back icon
 * leaves through BaseActivity's back handling.
 */
package com.fensatia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fensatia.R
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.model.CommonResponse
import com.fensatia.retrofit.request.ForgotPasswordRequest
import com.fensatia.ui.base.BaseActivity
import com.fensatia.utils.Constants
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog

class ForgotPasswordActivity : BaseActivity() {
    companion object {
        fun start(context: Context): Intent  = Intent(context, ForgotPasswordActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initView()
    }

    private fun initView() {
        ic_back.setOnClickListener {
            super.onBackPressed()
        }
        btn_reset_password.setOnClickListener {
            if(isValid()){
                showProgressDialog()
                val manager: WebAPIManager = WebAPIManager.newInstance()
                manager.forgotPassword(ForgotPasswordRequest(user_mail.text.toString().trim()), object : RemoteCallback<CommonResponse>(){
                    override fun onSuccess(response: CommonResponse?) {
                        hideProgressDialog()
                        user_mail.text!!.clear()
                        // The server's message, even on success, is shown through the same onError
                        // helper used for failures.
                        onError(response!!.message.toString())
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        onError(throwable.message!!)

                        hideProgressDialog()
                    }

                    override fun onFailed(throwable: Throwable) {
                        hideProgressDialog()
                        onError(throwable.message!!)
                    }

                    override fun onInternetFailed() {
                        hideProgressDialog()
                        showInternetError()
                    }

                    override fun onEmptyResponse() {
                        hideProgressDialog()
                        onError(R.string.empty_response_string)
                    }

                })
            }
        }
    }

    /**
     * Checks in order: empty after trimming, then format through Constants.isValidEmail; the first
     * failing check shows its message and returns false, so each tap shows at most one message.
     */
    fun isValid():Boolean{
        if(user_mail.text.toString().trim().length==0){
            onError(getString(R.string.please_fill_email))
            return false
        }else if(!Constants.isValidEmail(user_mail.text.toString().trim())){
            onError(getString(R.string.please_fill_valid_email))
            return false
        }
        return true
    }
}
