/*
 * A dialog fragment asks a yes or no question, passes the answer to a shared close listener, and
 * then dismisses itself. The listener is stored in the companion object by newInstance and read by
 * every button and callback. A separate store-sync path shows a progress dialog and calls
 * syncStore. On a response with books, it writes the profile fields into PreferenceHelper and
 * inserts the books on a background task. The task's completion then reports true to the listener
 * and closes the dialog.
 */
package com.fensatia.ui.fragment

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.fensatia.R
import com.fensatia.db.AppDatabase
import com.fensatia.extension.hideProgressDialog
import com.fensatia.extension.onError
import com.fensatia.extension.showInternetError
import com.fensatia.extension.showProgressDialog
import com.fensatia.extension.showToast
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.base.BaseDialogFragment
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.PreferenceHelper

class SyncFragment : BaseDialogFragment() {

    companion object {
        /**
         * This is a single static slot shared by every instance, and each newInstance call
         * replaces the previous listener. It is null once the process has been restarted, and the
         * handlers then only close the dialog.
         */
        var listener: MyDialogCloseListener?=null

        /**
         * apply runs on the new fragment, but the assignment targets the companion field rather
         * than an instance property.
         */
        fun newInstance(listener: MyDialogCloseListener) = SyncFragment().apply {
            SyncFragment.listener = listener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must run in onViewCreated or later, because btn_yes and btn_no resolve through
        // requireView.
        initView()
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        btn_yes.setOnClickListener {
            // The listener is told the answer before dismissing, so it runs while the dialog is
            // still attached.
            listener?.handleDialogClose(true)
            dismissAllowingStateLoss()
        }
        btn_no.setOnClickListener {
            listener?.handleDialogClose(false)
            dismissAllowingStateLoss()
        }
    }

    private fun syncStores() {
        showProgressDialog()
        WebAPIManager.newInstance().syncStore(object : RemoteCallback<LoginResponse>() {
            override fun onSuccess(response: LoginResponse?) {
                // A null response or an empty book list only hides the progress dialog, so no
                // preferences are written and the dialog stays open.
                if (response != null && response.books.isNotEmpty()) {
                    PreferenceHelper.getInstance().isLogin = true
                    PreferenceHelper.getInstance().userId= response.id.toString()
                    PreferenceHelper.getInstance().userName= response.name.toString()
                    PreferenceHelper.getInstance().userMail= response.email.toString()
                    PreferenceHelper.getInstance().rating=response.rating.toString()
                    PreferenceHelper.getInstance().profileResponse= response
                    // When the image is null, userImage is left untouched and keeps any earlier
                    // value.
                    if (response.image!=null){
                        PreferenceHelper.getInstance().userImage= response.image.toString()
                    }

                    Toast.makeText(requireActivity(),
                        getString(R.string.store_added_successfully), Toast.LENGTH_SHORT
                    ).show()
                    // The progress dialog stays visible here and is hidden in onPostExecute once
                    // the insert finishes.
                    saveDataToDb(response.books)

                } else hideProgressDialog()
            }

            override fun onUnauthorized(throwable: Throwable) {
                hideProgressDialog()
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
        })
    }

    private fun saveDataToDb(response: List<Book>) {
        val insertBookTask = object : AsyncTask<Void, Void, Boolean>() {
            // The insert runs off the main thread, and the method always returns null, so
            // onPostExecute receives a null result.
            override fun doInBackground(vararg p0: Void): Boolean? {
                AppDatabase.getDatabase()!!.bookDao().insertAll(response)
                return null
            }

            // This runs on the main thread after the insert, then hides progress, reports true to
            // the listener and dismisses, as the yes button does.
            override fun onPostExecute(result: Boolean?) {
                this@SyncFragment.hideProgressDialog()
                listener?.handleDialogClose(true)
                this@SyncFragment.dismissAllowingStateLoss()
                super.onPostExecute(result)
            }
        }
        insertBookTask.execute()
    }
}
