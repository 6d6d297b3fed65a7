/*
 * Robolectric tests that call WebAPIManager and reduce each asynchronous callback to one
 * comparable value. reply blocks until any callback fires, so the outcomes inside a test are read
 * in sequence. A success yields the parsed object, and each failure yields a string, so server
 * messages can be asserted directly. Tests sign in first and reuse the user id from
 * PreferenceHelper. The last test replaces the stored auth token to reach the unauthorized path.
 */
package com.fensatia.retrofit

import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.retrofit.request.FcmTokenRequest
import com.fensatia.retrofit.request.FeedbackRequest
import com.fensatia.retrofit.request.UpdateVersionRequest
import com.fensatia.retrofit.response.BookResponse
import com.fensatia.retrofit.response.FeedbackResponse
import com.fensatia.retrofit.response.UpdateVersionResponse
import com.fensatia.signIn
import com.fensatia.ui.fragment.MyBooks.Book
import com.fensatia.utils.PreferenceHelper
import com.google.gson.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebAPIManagerTest {

    private val api = WebAPIManager.newInstance()
    private lateinit var userId: String

    @Before
    fun setUp() {
        freshApp()
        signIn(2)
        userId = PreferenceHelper.getInstance().userId!!
    }

    /** Runs one call and returns its parsed reply, or the failure's message. */
    private fun <T> reply(call: (RemoteCallback<T>) -> Unit): Any? {
        // Unit means no callback has fired yet. null cannot serve that role, because
        // onEmptyResponse sets it as a real result.
        var result: Any? = Unit
        call(object : RemoteCallback<T>() {
            override fun onSuccess(response: T?) { result = response }
            override fun onFailed(throwable: Throwable) { result = throwable.message }
            // The "401 " prefix keeps an unauthorized reply apart from an ordinary failure that
            // carries the same message.
            override fun onUnauthorized(throwable: Throwable) { result = "401 " + throwable.message }
            override fun onInternetFailed() { result = "offline" }
            override fun onEmptyResponse() { result = null }
        })
        idleUntil { result != Unit }
        return result
    }

    @Test
    fun versionAndPushToken() {
        val old = reply<UpdateVersionResponse> { api.getVersion(UpdateVersionRequest().apply { app_version = "1.0" }, it) }
        assertEquals("1", (old as UpdateVersionResponse).code)
        val latest = reply<UpdateVersionResponse> { api.getVersion(UpdateVersionRequest().apply { app_version = "1.2" }, it) }
        assertEquals("You have the latest version.", (latest as UpdateVersionResponse).message)
        // With no app_version set the call fails, and the failure message comes back as the reply.
        assertEquals("Enter a version such as 1.0.", reply<UpdateVersionResponse> { api.getVersion(UpdateVersionRequest(), it) })

        val token = reply<JsonElement> { api.updateFcmToken(FcmTokenRequest().apply { device_token = "push-1" }, it) }
        // The reply is raw JSON, and the token that was sent is expected back in its device_token
        // field.
        assertEquals("push-1", (token as JsonElement).asJsonObject["device_token"].asString)
    }

    @Test
    fun feedbackOfTheCustomer() {
        val given = reply<FeedbackResponse> { api.giveFeedback(userId, FeedbackRequest("5"), it) } as FeedbackResponse
        assertEquals("5", given.rating)
        val read = reply<FeedbackResponse> { api.getFeedback(userId, it) } as FeedbackResponse
        // Feedback is read by user id, so the id that comes back equals that id parsed as an Int.
        assertEquals(userId.toInt(), read.id)
        assertEquals("5", read.rating)
        // Ratings outside 0 to 5 fail, so "9" returns the server's message instead of a
        // FeedbackResponse.
        assertEquals("A rating is a whole number from 0 to 5.", reply<FeedbackResponse> { api.giveFeedback(userId, FeedbackRequest("9"), it) })
        assertEquals("Invalid ID.", reply<FeedbackResponse> { api.getFeedback("999999", it) })
    }

    @Test
    fun downloadsAndBookList() {
        // The cast is unchecked because the element type is erased. A wrong type would only show
        // up when an element is read.
        @Suppress("UNCHECKED_CAST")
        val downloads = reply<List<BookResponse>> { api.getDownloads(userId, it) } as List<BookResponse>
        assertEquals(listOf("Salt Roads", "Birds of the Escarpment", "Night Market"), downloads.map { it.productName })
        assertTrue(downloads[0].file!!.file!!.endsWith("/salt-roads.pdf"))
        assertEquals(downloads[0].downloadUrl, downloads[0].file!!.file)
        @Suppress("UNCHECKED_CAST")
        val books = reply<List<Book>> { api.getBookList(it) } as List<Book>
        assertEquals(listOf(9, 10, 11), books.map { it.id })

        PreferenceHelper.getInstance().authToken = "unknown"
        // An unknown token takes the onUnauthorized path, which produces "401 " followed by the
        // server message.
        assertEquals("401 Invalid token.", reply<List<Book>> { api.getBookList(it) })
    }
}
