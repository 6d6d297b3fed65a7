/*
 * Lets a signed-in user change their password. The three input fields are checked locally first,
 * and only a passing set of inputs is sent to the server as a ChangePasswordRequest through
 * WebAPIManager. The progress dialog shown before the call is hidden on every callback path, so
 * each new callback override must hide it as well. A successful change clears the fields, shows a
 * toast and closes the screen. A 404 reply is caught before the base callback handles the response
 * and is shown as a "not available" message.
 */
package com.fensatia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import com.fensatia.R
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.model.CommonResponse
import com.fensatia.retrofit.request.ChangePasswordRequest
import com.fensatia.ui.base.BaseActivity
import com.dranoto.extension.hideProgressDialog
import com.dranoto.extension.onError
import com.dranoto.extension.showInternetError
import com.dranoto.extension.showProgressDialog
import retrofit2.Call
import retrofit2.Response

class ChangePasswordActivity : BaseActivity() {
    companion object {
        fun start(context: Context): Intent = Intent(context, ChangePasswordActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        ic_back.setOnClickListener { finish() }
        btn_change_password.setOnClickListener { submit() }
    }

    /**
     * A null Editable becomes an empty string, so the empty-field check below treats it as blank.
     */
    private fun text(et: AppCompatEditText): String = et.text?.toString() ?: ""

    private fun submit() {
        val current = text(et_current_password)
        val newPassword = text(et_new_password)
        val confirm = text(et_confirm_password)
        // The branches are checked in order and only the first failure is shown. For example, new
        // "abc" with confirm "abd" reports a mismatch, not the short length. New "abc" with
        // confirm "abc" reports too short, because its length 3 is under 8. The same-as-current
        // check comes last.
        when {
            current.isEmpty() || newPassword.isEmpty() || confirm.isEmpty() -> {
                this.onError(getString(R.string.change_password_fill_all))
            }
            newPassword != confirm -> this.onError(getString(R.string.change_password_no_match))
            newPassword.length < 8 -> this.onError(getString(R.string.change_password_too_short))
            newPassword == current -> this.onError(getString(R.string.change_password_same))
            else -> {
                this.showProgressDialog()
                // A fresh WebAPIManager is created for each submit rather than kept in a field.
                WebAPIManager.newInstance()
                    .changePassword(ChangePasswordRequest(current, newPassword),
                        object : RemoteCallback<CommonResponse>() {
                            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                // A 404 is handled here and not passed to super, so
                                // RemoteCallback's own routing never runs for it. Every other
                                // status code goes to super.onResponse.
                                if (response.code() == 404) {
                                    this@ChangePasswordActivity.hideProgressDialog()
                                    this@ChangePasswordActivity.onError(getString(R.string.change_password_not_available))
                                } else {
                                    super.onResponse(call, response)
                                }
                            }
                            override fun onSuccess(item: CommonResponse?) {
                                this@ChangePasswordActivity.hideProgressDialog()
                                // The fields are cleared before finish so the typed passwords are
                                // not left in the views.
                                et_current_password.text?.clear()
                                et_new_password.text?.clear()
                                et_confirm_password.text?.clear()
                                // The server's message is preferred, and the local "done" string
                                // is used only when the message or the body is null.
                                Toast.makeText(this@ChangePasswordActivity,
                                    item?.message ?: getString(R.string.change_password_done), Toast.LENGTH_LONG).show()
                                finish()
                            }
                            override fun onUnauthorized(throwable: Throwable) {
                                this@ChangePasswordActivity.hideProgressDialog()
                                // The throwable's message is shown when present; otherwise the
                                // generic empty-response text is used.
                                this@ChangePasswordActivity.onError(throwable.message ?: getString(R.string.empty_response_string))
                            }
                            override fun onFailed(throwable: Throwable) {
                                this@ChangePasswordActivity.hideProgressDialog()
                                this@ChangePasswordActivity.onError(throwable.message ?: getString(R.string.empty_response_string))
                            }
                            override fun onInternetFailed() {
                                this@ChangePasswordActivity.hideProgressDialog()
                                // Uses the shared no-connection message instead of a message built
                                // from a throwable.
                                this@ChangePasswordActivity.showInternetError()
                            }
                            override fun onEmptyResponse() {
                                this@ChangePasswordActivity.hideProgressDialog()
                                // An empty response is treated as completion: the "done" text is
                                // shown through onError and the screen closes.
                                this@ChangePasswordActivity.onError(getString(R.string.change_password_done))
                                finish()
                            }
                        })
            }
        }
    }
}

// View lookups for the widgets of this screen's layout
/**
 * Each access runs findViewById again, and there is no cached view reference.
 */
internal val Activity.et_current_password: AppCompatEditText
    get() = findViewById(R.id.et_current_password)

internal val Activity.et_new_password: AppCompatEditText
    get() = findViewById(R.id.et_new_password)

internal val Activity.et_confirm_password: AppCompatEditText
    get() = findViewById(R.id.et_confirm_password)

internal val Activity.btn_change_password: AppCompatButton
    get() = findViewById(R.id.btn_change_password)
