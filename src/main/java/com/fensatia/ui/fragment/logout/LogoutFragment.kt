/*
 * A confirmation dialog for signing out. Yes runs callLogout, which clears the login flag, shows
 * progress and sends the device type and ANDROID_ID to WebAPIManager.logout. No tells the listener
 * set through newInstance and dismisses the dialog. Success hands off to doLogout. An unauthorized
 * reply clears all preferences and restarts at SignInActivity, and other failures hide the
 * progress and report the error.
 */
package com.fensatia.ui.fragment.logout

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fensatia.R
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.model.CommonResponse
import com.fensatia.retrofit.request.LogoutRequest
import com.fensatia.ui.SignInActivity
import com.fensatia.ui.base.BaseDialogFragment
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper

class LogoutFragment : BaseDialogFragment() {

    companion object {
        /**
         * Being in the companion, the listener is shared by every instance and replaced on each
         * newInstance call. It is not part of the fragment's saved state.
         */
        var logoutListener: MyDialogCloseListener? = null
        fun newInstance(listener: MyDialogCloseListener): LogoutFragment {
            logoutListener = listener
            return LogoutFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_logout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog backing.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {

        btn_yes.setOnClickListener {
            callLogout()
        }

        btn_no.setOnClickListener {
            logoutListener?.handleDialogClose(true)
            // dismissAllowingStateLoss still dismisses after the host's state is saved, where
            // dismiss would throw.
            dismissAllowingStateLoss()
        }
    }

    fun callLogout() {
        // The login flag is cleared before the device id check and the request, so it stays false
        // whatever the outcome.
        PreferenceHelper.getInstance().isLogin = false
        showProgressDialog()
        val deviceId = getDeviceId(requireActivity())
        // An empty id, including one left by a failed read, closes the progress dialog and ends the
        // call here with no request sent.
        if (deviceId!!.isEmpty()) {
            hideProgressDialog()
            return
        }

        val request = LogoutRequest(Constants.DEVICE_TYPE, deviceId)
        WebAPIManager.newInstance().logout(
            request,
            object : RemoteCallback<CommonResponse>() {
                override fun onSuccess(response: CommonResponse?) {
                    hideProgressDialog()
                    doLogout()
                }

                override fun onUnauthorized(throwable: Throwable) {
                    PreferenceHelper.getInstance().clearPref()
                    val i = Intent(requireActivity(), SignInActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes the existing task, so back cannot
                    // return to signed-in screens.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(i)
                    requireActivity().finish()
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
            }
        )
    }

    /**
     * Returns the ANDROID_ID from Settings.Secure, or the empty default when reading it throws.
     * Settings.Secure.getString can also return null, hence the nullable type.
     */
    fun getDeviceId(context: Context): String? {
        var androidId: String? = ""
        try {
             androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }catch (ex :Exception) {
            // an unreadable id is reported as empty
        }
        return androidId
    }
}
