/*
 * Declares the app's HTTP endpoints as a Retrofit interface, whose generated implementation
 * returns an unsent Call from every method; the caller must execute or enqueue it. Relative paths
 * resolve against the base URL set on the Retrofit instance, except downloadPdf, which takes a
 * full URL. Body parameters pass through the instance's converter, and the request classes are
 * built for Gson. Multipart calls pair a map of named text parts with an optional file part.
 * Several unrelated endpoints share LoginResponse as their reply type.
 */
package com.fensatia.retrofit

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

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface WebAPIService {

    @GET("list/books/")
    fun getBookList(): Call<List<Book>>

    @Multipart
    @POST("registration/")
    fun registerUser(
        @Part partImage: MultipartBody.Part,
        @PartMap bodyMap: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<LoginResponse>

    /**
     * Same endpoint as registerUser with the file part left out, so no image part is sent.
     */
    @Multipart
    @POST("registration/")
    fun registerUserWithoutImage(
        @PartMap bodyMap: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<LoginResponse>

    @Multipart
    @PUT("update/profile/")
    fun updateProfileWithImage(
        @Part partImage: MultipartBody.Part,
        @PartMap bodyMap: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<LoginResponse>

    @Multipart
    @PUT("update/profile/")
    fun updateProfile(
        @PartMap bodyMap: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<LoginResponse>

    /**
     * bookId is substituted into the path URL-encoded, and the file and text parts go in one
     * request.
     */
    @Multipart
    @POST("sync/book/{bookId}/")
    fun syncBook(
        @Path("bookId") id: String,
        @Part partImage: MultipartBody.Part,
        @PartMap bodyMap: Map<String, @JvmSuppressWildcards RequestBody>
    ): Call<SyncBookResponse>

    @POST("login/")
    fun getLogin(@Body request: LoginRequest): Call<LoginResponse>

    @POST("logout/")
    fun logout(@Body request: LogoutRequest): Call<CommonResponse>

    @POST("change/password/")
    fun changePassword(@Body request: ChangePasswordRequest): Call<CommonResponse>

    @POST("forgot/password/")
    fun forgotPassword(@Body request: ForgotPasswordRequest): Call<CommonResponse>

    @GET("list/stores/")
    fun getEStoreList(): Call<ArrayList<StoreResponse>>

    @GET("remove/store/{storeId}/")
    fun removeStore(@Path("storeId") storeId: String): Call<LoginResponse>

    @POST("add/store/{storeId}/")
    fun addStore(@Path("storeId") storeId: String, @Body request: AddStoreRequest): Call<LoginResponse>

    @GET("sync/stores/")
    fun syncStore(): Call<LoginResponse>

    /**
     * getFeedback reads this customer path and giveFeedback writes to it; both replies parse as
     * FeedbackResponse.
     */
    @GET("wp-json/wc/v3/customers/{userId}")
    fun getFeedback(@Path("userId") userId: String): Call<FeedbackResponse>

    @GET("wp-json/wc/v3/customers/{userId}/downloads")
    fun getDownloads(@Path("userId") userId: String): Call<List<BookResponse>>

    @PUT("wp-json/wc/v3/customers/{userId}")
    fun giveFeedback(@Path("userId") userId: String, @Body request: FeedbackRequest):Call<FeedbackResponse>

    /**
     * Takes the same FeedbackRequest body but reads the reply as LoginResponse.
     */
    @PUT("feedback/")
    fun updateRating(@Body request: FeedbackRequest):Call<LoginResponse>

    @POST("app/versions/")
    fun getVersion(@Body request: UpdateVersionRequest):Call<UpdateVersionResponse>

    /**
     * Sends all changed books in one body and reads back a list of results.
     */
    @POST("check/sync/update/")
    fun checkSyncUpdate(@Body request: CheckSyncUpdateRequest): Call<List<CheckSyncUpdateResponse>>

    @Streaming
    @GET
    fun downloadPdf(@Url fileUrl: String): Call<ResponseBody>

    /**
     * The reply stays a raw JsonElement, so no response class fixes its shape.
     */
    @POST("auth/update-token/")
    fun updateFcmToken(@Body request: FcmTokenRequest): Call<JsonElement>
}
