package com.prironia.app.nativeops

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.prironia.app.BuildConfig
import com.prironia.stubs.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/** The backend stand-in (stubs/), on the port the backend setting names. */
internal object StandInBackend {
    fun start(): BackendStandIn {
        AndroidHttpUrlConnection.install()
        return BackendStandIn.start(URL(BuildConfig.PRIRONIA_BACKEND_BASE_URL).port)
    }

    /**
     * An 11-digit number: 139 followed by eight random digits from 10000000 to 99999999, drawn
     * anew on each call.
     */
    fun newPhone(): String = "139" + Random.nextInt(10_000_000, 100_000_000)

    /** Registers a new account through the app, which then holds its session; returns its phone. */
    fun signUp(context: Context, nickname: String): String = newPhone().also { phone ->
        check(runBlocking { NativeAuthCenter.register(context, phone, PASSWORD, nickname, "") }.ok)
    }

    /** The download provider's part: the file at the request's destination, then DOWNLOAD_COMPLETE. */
    fun deliverDownload(context: Context, id: Long, bytes: ByteArray) {
        // The shadow DownloadManager keeps each enqueued request under its id, and the request's
        // shadow holds the destination and the status the app will query.
        val request = shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id)
        val provider = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        File(provider.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Marked successful before the broadcast, so the app's receiver finds a finished download
        // when it queries.
        provider.status = DownloadManager.STATUS_SUCCESSFUL
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the receiver's queued main-thread work before returning, so tests can check the
        // outcome at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    const val PASSWORD = "secret123"
}

/**
 * Android's HttpURLConnection (OkHttp underneath) sends any method, PATCH included; the JDK's
 * refuses PATCH. The run supplies what Android does: http URLs open connections that the JDK's
 * HttpClient carries.
 */
private object AndroidHttpUrlConnection {
    /**
     * The guard lives in a system property because URL.setURLStreamHandlerFactory may be called
     * only once per JVM and throws an Error on a second call.
     */
    private const val INSTALLED = "prironia.test.android-http-url-connection"
    private val client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(8))
        .build()

    fun install() {
        // Locking the properties object makes the check and the install one step, so two threads
        // cannot both install.
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return
            // The factory returns null for every protocol but http, which leaves https and the
            // rest on their default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = Connection(url)
                }
            }
            System.setProperty(INSTALLED, "true")
        }
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        /**
         * The request body is buffered here and sent only when exchange runs.
         */
        private val body = ByteArrayOutputStream()
        private var response: HttpResponse<ByteArray>? = null

        /**
         * Sets the field directly, skipping the superclass check that rejects PATCH.
         */
        override fun setRequestMethod(method: String) {
            this.method = method
        }

        override fun getOutputStream(): OutputStream = body
        override fun connect() {
            exchange()
        }

        override fun disconnect() = Unit
        override fun usingProxy() = false
        override fun getResponseCode() = exchange().statusCode()
        override fun getHeaderField(name: String): String? = exchange().headers().firstValue(name).orElse(null)

        /**
         * As with the platform class, an error status throws from getInputStream, and callers read
         * the error body from getErrorStream.
         */
        override fun getInputStream(): InputStream = exchange().let {
            if (it.statusCode() >= 400) throw IOException("HTTP ${it.statusCode()} for $url")
            it.body().inputStream()
        }

        /**
         * Null unless a response was already fetched, its status is 400 or more and it has a body;
         * a bodyless 502 therefore yields null.
         */
        override fun getErrorStream(): InputStream? =
            response?.takeIf { it.statusCode() >= 400 && it.body().isNotEmpty() }?.body()?.inputStream()

        private fun exchange(): HttpResponse<ByteArray> = response ?: run {
            // The first call sends the request and stores the response, and later calls for the
            // code, headers or body reuse it.
            val request = HttpRequest.newBuilder(url.toURI()).method(
                method,
                if (doOutput) HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) else HttpRequest.BodyPublishers.noBody(),
            )
            // A read timeout of zero means no limit, so no request timeout is set.
            if (readTimeout > 0) request.timeout(Duration.ofMillis(readTimeout.toLong()))
            // Read before connected is set below, since URLConnection.getRequestProperties throws
            // IllegalStateException once connected is true.
            requestProperties.forEach { (name, values) -> values.forEach { request.header(name, it) } }
            client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).also {
                response = it
                connected = true
            }
        }
    }
}
