/*
 * The application: holds the instance that the database, preferences and storage helpers read
 * their context from, runs the library sync that the drawer, the profile and the eStores
 * screen start, and ends the session (doLogout) for every screen.
 */
package com.fensatia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import com.fensatia.db.AppDatabase
import com.fensatia.listener.SyncLibraryListener
import com.fensatia.retrofit.RemoteCallback
import com.fensatia.retrofit.WebAPIManager
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.ui.SignInActivity
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.PreferenceHelper

class AppClass : Application() {

    companion object {
        private lateinit var instance: AppClass

        @JvmStatic
        fun getInstance(): AppClass = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** Whether the device has a connected network; the screens and every request ask this. */
    fun isNetworkAvailable(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Fetches the profile with the linked stores and their books, stores the profile, keeps each
     * stored book's download state on the book with the same id, and replaces the book table.
     * A 401 reply shows its message through the listener and ends the session.
     */
    fun syncLibrary(listener: SyncLibraryListener) {
        WebAPIManager.newInstance().syncStore(object : RemoteCallback<LoginResponse>() {
            override fun onSuccess(response: LoginResponse?) {
                if (response == null) return onEmptyResponse()
                PreferenceHelper.getInstance().userId = response.id.toString()
                PreferenceHelper.getInstance().userName = response.name
                PreferenceHelper.getInstance().userMail = response.email
                PreferenceHelper.getInstance().rating = response.rating
                PreferenceHelper.getInstance().profileResponse = response
                if (response.image != null) PreferenceHelper.getInstance().userImage = response.image
                object : AsyncTask<Void, Void, ArrayList<Book>>() {
                    override fun doInBackground(vararg params: Void?): ArrayList<Book> {
                        val dao = AppDatabase.getDatabase()!!.bookDao()
                        val stored = dao.getAll().associateBy { it.id }
                        for (book in response.books) {
                            stored[book.id]?.let {
                                book.isDownloaded = it.isDownloaded
                                book.isUpdated = it.isUpdated
                                book.sync_ts = it.sync_ts
                            }
                        }
                        dao.deleteAll()
                        dao.insertAll(response.books)
                        return response.books
                    }

                    override fun onPostExecute(result: ArrayList<Book>) = listener.onSuccess(result)
                }.execute()
            }

            override fun onUnauthorized(throwable: Throwable) {
                listener.onSyncError(throwable.message!!)
                doLogout()
            }

            override fun onFailed(throwable: Throwable) = listener.onSyncError(throwable.message!!)

            override fun onInternetFailed() = listener.onSyncError(getString(R.string.err_internet))

            override fun onEmptyResponse() = listener.onSyncError(getString(R.string.empty_response_string))
        })
    }

    /** Clears the stored session and books, then opens sign-in as a new task. */
    fun doLogout() {
        PreferenceHelper.getInstance().clearPref()
        object : AsyncTask<Void, Void, Unit>() {
            override fun doInBackground(vararg params: Void?) = AppDatabase.getDatabase()!!.bookDao().deleteAll()
        }.execute()
        val intent = SignInActivity.start(this)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
