/*
 * Builds the WebAPIService from WebAPIServiceFactory and offers one method per endpoint. Each
 * method enqueues its call asynchronously, and the given RemoteCallback receives the outcome. Most
 * methods pass a request object through unchanged. Registration, profile update and book sync
 * instead build multipart forms: each text field becomes a text/plain part, and a local file
 * becomes a file part. downloadPdf alone returns its Call without running it. Every caller shares
 * one instance obtained from newInstance.
 */
package com.fensatia.retrofit

import android.text.TextUtils
import com.fensatia.retrofit.model.CommonResponse
import com.fensatia.retrofit.request.AddStoreRequest
import com.fensatia.retrofit.request.ChangePasswordRequest
import com.fensatia.retrofit.request.CheckSyncUpdateRequest
import com.fensatia.retrofit.request.FcmTokenRequest
import com.fensatia.retrofit.request.FeedbackRequest
import com.fensatia.retrofit.request.ForgotPasswordRequest
import com.fensatia.retrofit.request.LoginRequest
import com.fensatia.retrofit.request.LogoutRequest
import com.fensatia.retrofit.request.UpdateVersionRequest
import com.fensatia.retrofit.response.BookResponse
import com.fensatia.retrofit.response.CheckSyncUpdateResponse
import com.fensatia.retrofit.response.FeedbackResponse
import com.fensatia.retrofit.response.LoginResponse
import com.fensatia.retrofit.response.StoreResponse
import com.fensatia.retrofit.response.SyncBookResponse
import com.fensatia.retrofit.response.UpdateVersionResponse
import com.fensatia.ui.fragment.MyBooks.Book
import com.google.gson.JsonElement
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * The private constructor means instances come only from newInstance, so the service is built when
 * that single manager is created.
 */
class WebAPIManager private constructor() {
    private val mService: WebAPIService =
        WebAPIServiceFactory.newInstance().makeServiceFactory()

    private fun getResponseBody(string: String): RequestBody {
        // Both branches give a text/plain part, so an empty value is sent as an empty field and
        // never dropped.
        return if (TextUtils.isEmpty(string)) "".toRequestBody("text/plain".toMediaType()) else string.toRequestBody(
            "text/plain".toMediaType()
        )
    }

    // Only local file paths are uploaded; empty paths and remote URLs yield no part
    private fun prepareImageBody(name: String, path: String): MultipartBody.Part? {
        return if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
            val file = File(path)
            // The body reads the file from disk when the request is written, so the file must
            // still exist when the call is sent.
            val requestFile = file.asRequestBody("image/*".toMediaType())
            MultipartBody.Part.createFormData(name, file.name, requestFile)
        } else {
            null
        }
    }

    fun updateFcmToken(
        request: FcmTokenRequest,
        remoteCallback: RemoteCallback<JsonElement>
    ) {
        mService.updateFcmToken(request).enqueue(remoteCallback)
    }

    fun getVersion(request: UpdateVersionRequest, remoteCallback: RemoteCallback<UpdateVersionResponse>) {
        mService.getVersion(request).enqueue(remoteCallback)
    }

    fun getLogin(request: LoginRequest, remoteCallback: RemoteCallback<LoginResponse>) {
        mService.getLogin(request).enqueue(remoteCallback)
    }

    fun giveFeedback(userId: String, request: FeedbackRequest?, remoteCallback: RemoteCallback<FeedbackResponse>) {
        // The request parameter is nullable, but a null value throws NullPointerException here
        // before any call is made.
        mService.giveFeedback(userId, request!!).enqueue(remoteCallback)
    }

    fun getFeedback(userId: String, remoteCallback: RemoteCallback<FeedbackResponse>) {
        mService.getFeedback(userId).enqueue(remoteCallback)
    }

    fun getDownloads(userId: String, remoteCallback: RemoteCallback<List<BookResponse>>) {
        mService.getDownloads(userId).enqueue(remoteCallback)
    }
    /**
     * Unlike the other methods, this returns the Call without enqueuing it. The caller must
     * execute or enqueue it and read the body itself.
     */
    fun downloadPdf(fileUrl: String): Call<ResponseBody> {
        return mService.downloadPdf(fileUrl)
    }

    fun registerUser(
        email: String,
        name: String,
        password: String,
        image: String,
        type: Int,
        device_id: String,
        info: String,
        remoteCallback: RemoteCallback<LoginResponse>
    ) {
        val dataHash = HashMap<String, RequestBody>()
        dataHash["email"] = getResponseBody(email)
        dataHash["name"] = getResponseBody(name)
        dataHash["password"] = getResponseBody(password)
        // The int is sent as its decimal text; for example, 2 becomes the part "2".
        dataHash["type"] = getResponseBody("$type")
        dataHash["device_id"] = getResponseBody(device_id)
        dataHash["info"] = getResponseBody(info)
        // An empty path chooses the endpoint without a file part. In the other branch, the path
        // must be local: prepareImageBody returns null for one starting with "http", and the !!
        // then throws.
        if (image.isEmpty()) {
            mService.registerUserWithoutImage(dataHash).enqueue(remoteCallback)
        } else {
            val multipartBody = prepareImageBody("image", image)
            mService.registerUser(multipartBody!!, dataHash).enqueue(remoteCallback)
        }
    }

    fun forgotPassword(request: ForgotPasswordRequest, remoteCallback: RemoteCallback<CommonResponse>) {
        mService.forgotPassword(request).enqueue(remoteCallback)
    }

    fun changePassword(request: ChangePasswordRequest, remoteCallback: RemoteCallback<CommonResponse>) {
        mService.changePassword(request).enqueue(remoteCallback)
    }

    fun updateProfile(
        email: String,
        name: String,
        image: String,
        remoteCallback: RemoteCallback<LoginResponse>
    ) {
        val dataHash = HashMap<String, RequestBody>()
        dataHash["email"] = getResponseBody(email)
        dataHash["name"] = getResponseBody(name)
        // Only email and name are sent as text fields. An empty path or a remote address (the
        // picture already on the server) means no file part; any other path is uploaded.
        if (image.isEmpty() || image.startsWith("http")) {
            mService.updateProfile(dataHash).enqueue(remoteCallback)
        } else {
            val multipartBody = prepareImageBody("image", image)
            mService.updateProfileWithImage(multipartBody!!, dataHash).enqueue(remoteCallback)
        }
    }

    fun logout(request: LogoutRequest, remoteCallback: RemoteCallback<CommonResponse>) {
        mService.logout(request).enqueue(remoteCallback)
    }

    fun updateRating(request: FeedbackRequest, remoteCallback: RemoteCallback<LoginResponse>) {
        mService.updateRating(request).enqueue(remoteCallback)
    }

    fun getEStoreList(remoteCallback: RemoteCallback<ArrayList<StoreResponse>>) {
        mService.getEStoreList().enqueue(remoteCallback)
    }

    fun addStore(storeId: String, request: AddStoreRequest, remoteCallback: RemoteCallback<LoginResponse>) {
        mService.addStore(storeId, request).enqueue(remoteCallback)
    }

    fun removeStore(storeId: String, remoteCallback: RemoteCallback<LoginResponse>) {
        mService.removeStore(storeId).enqueue(remoteCallback)
    }

    fun getBookList(remoteCallback: RemoteCallback<List<Book>>) {
        mService.getBookList().enqueue(remoteCallback)
    }

    fun syncStore(remoteCallback: RemoteCallback<LoginResponse>) {
        mService.syncStore().enqueue(remoteCallback)
    }

    fun syncBook(
        id: String,
        sync_ts: String,
        file: String,
        remoteCallback: RemoteCallback<SyncBookResponse>
    ) {
        val dataHash = HashMap<String, RequestBody>()
        // Only sync_ts goes in the field map, and id is passed to the service separately.
        dataHash["sync_ts"] = getResponseBody(sync_ts)
        // A file is required: an empty or "http" path yields null, and the !! below throws before
        // any request is made.
        val multipartBody = prepareImageBody("file", file)
        mService.syncBook(id, multipartBody!!, dataHash).enqueue(remoteCallback)
    }

    fun checkSyncUpdate(request: CheckSyncUpdateRequest, remoteCallback: RemoteCallback<List<CheckSyncUpdateResponse>>) {
        mService.checkSyncUpdate(request).enqueue(remoteCallback)
    }
    companion object {
        private var instance: WebAPIManager? = null
        /**
         * The first call creates the manager and its service; every later call returns that same
         * object.
         */
        fun newInstance(): WebAPIManager {
            if (instance == null) {
                instance = WebAPIManager()
            }
            return instance!!
        }
    }
}
