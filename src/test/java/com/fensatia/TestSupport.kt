package com.fensatia

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fensatia.db.AppDatabase
import com.fensatia.utils.PreferenceHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.Socket
import java.nio.file.Files

/** The stand-in server of stubs/, started once for the test run on the port of the app's base_url. */
object StandIn {
    const val MEDIA = "http://localhost:8090"
    const val BASE = "$MEDIA/api/"
    private var process: Process? = null
    private val http = OkHttpClient()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    fun ensure() {
        if (process?.isAlive == true || (process == null && listening())) return
        start()
    }

    /** Restarts the server, keeping its state, as a server version without the given endpoints. */
    fun restart(vararg without: String) {
        process?.destroy()
        process?.waitFor()
        process = null
        start(*without)
    }

    private val data: File by lazy { Files.createTempDirectory("standin").toFile() }

    private fun start(vararg without: String) {
        val server = File(System.getProperty("user.dir")).parentFile.resolve("stubs/server.py")
        process = ProcessBuilder(listOf("python3", server.path, "--port", "8090", "--data", data.path, "--without") + without)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        while (!listening()) {
            assertTrue("stand-in did not start", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun listening() = try { Socket("localhost", 8090).close(); true } catch (e: Exception) { false }

    fun call(method: String, path: String, json: String? = null, token: String? = null): JSONObject {
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(BASE + path).method(method, body)
        token?.let { request.header("Authorization", "Token $it") }
        http.newCall(request.build()).execute().use { return JSONObject("{\"reply\":" + it.body!!.string() + "}") }
    }

    fun fetch(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    /** An image the stand-in serves under a stored path such as a book's cover. */
    fun image(path: String): ByteArray =
        http.newCall(Request.Builder().url(MEDIA + path).build()).execute().use { it.body!!.bytes() }

    /** Another device's session of an account. */
    fun login(email: String, password: String): String =
        call("POST", "login/", """{"email":"$email","password":"$password","type":2,"device_id":"other","info":"test"}""")
            .getJSONObject("reply").getString("token")

    /** Uploads a version of a book's JSON file, as another device of the account would. */
    fun upload(token: String, bookId: Int, name: String, content: String): JSONObject {
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("sync_ts", "")
            .addFormDataPart("file", name, content.toRequestBody("application/json".toMediaType())).build()
        val request = Request.Builder().url(BASE + "sync/book/$bookId/").post(form).header("Authorization", "Token $token")
        http.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
    }

    /** A new account with the given stores linked, and the picture if one is given; returns its token. */
    fun account(email: String, password: String, vararg stores: Int, picture: ByteArray? = null): String {
        val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
        mapOf("email" to email, "name" to "Reader", "password" to password, "type" to "2", "device_id" to "d", "info" to "test")
            .forEach { (k, v) -> form.addFormDataPart(k, v) }
        picture?.let { form.addFormDataPart("image", "face.png", it.toRequestBody("image/png".toMediaType())) }
        val token = http.newCall(Request.Builder().url(BASE + "registration/").post(form.build()).build()).execute()
            .use { JSONObject(it.body!!.string()).getString("token") }
        for (store in stores) call("POST", "add/store/$store/", """{"email":"me@shop.co","password":"secret1"}""", token)
        return token
    }
}

private var accounts = 0

fun uniqueEmail() = "reader${System.nanoTime()}_${accounts++}@test.co"

/**
 * Fresh preferences, database and folders for a test, and the stand-in running. Robolectric gives
 * each test a new app folder, so the singletons that hold the last test's are let go.
 */
fun freshApp() {
    StandIn.ensure()
    PreferenceHelper.getInstance().clearPref()
    AppDatabase.INSTANCE?.close()
    AppDatabase.INSTANCE = null
    com.fensatia.imagePicker.ImageConst::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java.getDeclaredField("mInstance")
        .apply { isAccessible = true }.set(null, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** Runs the main looper frame by frame, and the started services, while background work goes on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        runStartedServices()
        if (condition()) return
        assertTrue("condition not reached in time", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The text of the latest message dialog that onError shows. */
fun latestMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.findViewById<TextView>(R.id.tvCustomText)?.text?.toString()

fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun nextActivity(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/** The book table, read off the main thread as Room requires. */
fun storedBooks(): List<com.fensatia.ui.fragment.MyBooks.Book> =
    java.util.concurrent.Executors.newSingleThreadExecutor().submit<List<com.fensatia.ui.fragment.MyBooks.Book>> {
        AppDatabase.getDatabase()!!.bookDao().getAll()
    }.get()

/** Signs a new account with the given stores in through the sign-in screen; returns its email. */
fun signIn(vararg stores: Int, password: String = "secret1", picture: ByteArray? = null): String {
    val email = uniqueEmail()
    StandIn.account(email, password, *stores, picture = picture)
    val activity = org.robolectric.Robolectric.buildActivity(com.fensatia.ui.SignInActivity::class.java).setup().get()
    android.provider.Settings.Secure.putString(activity.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "device-1")
    activity.type(R.id.et_user_name, email)
    activity.type(R.id.et_password, password)
    activity.click(R.id.btn_sign_in)
    idleUntil { activity.isFinishing }
    return email
}

/** Runs the services the app started, as the system would, until none is waiting; returns how many ran. */
fun runStartedServices(): Int {
    var count = 0
    while (true) {
        val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService ?: return count
        org.robolectric.Robolectric.buildService(com.fensatia.utils.BackgroundNotificationService::class.java, intent)
            .create().startCommand(0, ++count)
    }
}

/** The address of the image that Glide has finished loading into an image view, if it has. */
fun android.widget.ImageView.loadedImage(): String? =
    (getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? com.bumptech.glide.request.Request)
        ?.takeIf { it.isComplete }?.toString()?.substringAfter("model=")?.substringBefore(",")

/** The text of the snackbar showing in an activity, if any. */
fun Activity.snackbarText(): String? =
    window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
