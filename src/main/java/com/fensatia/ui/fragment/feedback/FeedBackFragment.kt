/*
 * Shows a rating screen that starts from the rating saved in PreferenceHelper and sends the bar's
 * value to the server through WebAPIManager.updateRating. After inflation, onViewCreated sets the
 * toolbar title, and initView loads the saved rating and wires the submit button. A submit is sent
 * only when the network is available, and a progress dialog is shown first. Every callback outcome
 * hides that dialog before it reacts. A successful reply replaces the saved rating and profile, so
 * the screen opens with the server's value next time.
 */
package com.fensatia.ui.fragment.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fensatia.R
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.extension.showToast
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.request.FeedbackRequest
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.base.BaseFragment
import com.fensatia.utils.PreferenceHelper

class FeedBackFragment : BaseFragment() {

    companion object {
        fun newInstance(): FeedBackFragment {
            return FeedBackFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title view is looked up inside the activity's toolbar, and the safe call skips this
        // when the fragment has no activity.
        activity?.toolbar?.toolbar_title?.text = "GIVE FEEDBACK"
        initView()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        callGetFeedback()

        btn_submit.setOnClickListener {
            if (isNetworkAvailable()) {
                callFeedback()
            } else {
                showInternetError()
            }
        }
    }

    private fun callGetFeedback() {
        // The saved rating is text, so "4" shows as 4.0 on the bar.
        ratingBar.rating = PreferenceHelper.getInstance().rating!!.toFloat()
    }

    private fun callFeedback() {
        showProgressDialog()

        // The rating is truncated, not rounded, before it is sent as text: 3.5 becomes 3, then
        // "3".
        val request =
            FeedbackRequest(ratingBar.rating.toInt().toString())
        WebAPIManager.newInstance().updateRating(
            request,
            object : RemoteCallback<LoginResponse>() {
                override fun onSuccess(response: LoginResponse?) {
                    hideProgressDialog()
                    PreferenceHelper.getInstance().rating = response?.rating.toString()
                    PreferenceHelper.getInstance().profileResponse = response
                    showToast(getString(R.string.rating_changed))
                }

                override fun onUnauthorized(throwable: Throwable) {
                    hideProgressDialog()
                    // An unauthorized reply shows its message and then ends the session through
                    // doLogout.
                    showToast(throwable.message!!)
                    doLogout()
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
}
