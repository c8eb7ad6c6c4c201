package kr.co.dorlaro.coviad

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf

/**
 * The ad server on this machine. The library's fixed https hosts reach a tunnelling MockWebServer through the
 * JVM's https proxy and trust-store settings (set here, restored by close); [base] is a plain http server.
 * Both answer from [routes] by path and record what they were asked in [requests].
 */
class AdServer : Dispatcher(), Closeable {
    val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val tunnel = MockWebServer()
    private val plain = MockWebServer()
    private val saved = mutableMapOf<String, String?>()

    init {
        val cert = HeldCertificate.Builder().apply {
            listOf("vast-beta", "vast", "vast-cfg").forEach { addSubjectAlternativeName("$it.adplatform.example") }
        }.build()
        val trustStore = File.createTempFile("adserver", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("adserver", cert.certificate())
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        tunnel.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        tunnel.dispatcher = this
        plain.dispatcher = this
        tunnel.start()
        plain.start()
        mapOf(
            "javax.net.ssl.trustStore" to trustStore.path, "javax.net.ssl.trustStorePassword" to "changeit",
            "javax.net.ssl.trustStoreType" to "PKCS12", "https.proxyHost" to tunnel.hostName,
            "https.proxyPort" to tunnel.port.toString()
        ).forEach { (key, value) -> saved[key] = System.setProperty(key, value) }
    }

    val base: String get() = plain.url("").toString().removeSuffix("/")

    /** The paths asked for, without their queries. */
    fun paths() = requests.map { it.path!!.substringBefore('?') }

    fun serve(path: String, body: String, code: Int = 200) {
        routes[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    // The tunnel reads the policy of its CONNECT answer from peek.
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek().clearHeaders()
        requests += request
        return routes[request.path!!.substringBefore('?')] ?: MockResponse().setResponseCode(404)
    }

    override fun close() {
        tunnel.shutdown()
        plain.shutdown()
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }
}

/** Idles the main looper until [result] has a value, for 10 s at most. */
fun <T> awaitMain(result: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        check(System.currentTimeMillis() < end) { "nothing arrived on the main looper" }
        Thread.sleep(10)
    }
}

/** Idles the main looper until [check] holds, for 10 s at most. */
fun until(check: () -> Boolean) = awaitMain { true.takeIf { check() } }
