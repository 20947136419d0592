package io.github.brasarix.lexi

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource

/** A local HTTPS server in the AI endpoint's place, saved as the app's endpoint; the JVM trusts it through its trust store. */
class TestEndpoint : ExternalResource() {
    val server = MockWebServer()
    val app: LexiApplication get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Every Robolectric sandbox has its own certificate, so the trust store is set per test.
        System.setProperty("javax.net.ssl.trustStore", Tls.trustStore)
        System.setProperty("javax.net.ssl.trustStorePassword", "lexi-test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        freshViewModels()
        server.useHttps(Tls.server.sslSocketFactory(), false)
        server.start()
        app.settings.save(app.settings.draft(server.url("/v1").toString(), "test-model", "test-key"))
    }

    override fun after() = server.shutdown()

    /** Queues a chat answer whose message content is [content]. */
    fun answer(content: String) {
        val body = buildJsonObject {
            put("choices", buildJsonArray {
                add(buildJsonObject {
                    put("message", buildJsonObject { put("content", content) })
                    put("finish_reason", "stop")
                })
            })
        }
        server.enqueue(MockResponse().setBody(body.toString()))
    }

    fun fail(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    private object Tls {
        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server: HandshakeCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val trustStore: String

        init {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("endpoint", certificate.certificate)
            }
            val file = File.createTempFile("lexi-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "lexi-test".toCharArray()) }
            trustStore = file.path
        }
    }
}

/** A minimal English word analysis, as an endpoint following the prompt answers it. */
fun wordAnswer(word: String, zh: String = "释义") =
    """{"query_type":"word","word":${JsonPrimitive(word)},"definitions":[{"pos":"n.","en":"the meaning of $word","zh":${JsonPrimitive(zh)}}]}"""

/**
 * Lifecycle keeps one AndroidViewModelFactory, with the application it was first given, and a
 * Robolectric sandbox keeps it from test to test; cleared, the activity's model gets this test's application.
 */
fun freshViewModels() = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Runs the main looper until [done] holds, as the app's coroutines and Room finish in the background. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits in real time for [text] on screen, letting the app's background work run meanwhile. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String) {
    repeat(200) {
        if (onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
        waitForIdle()
        Thread.sleep(50)
    }
    error("\"$text\" never showed")
}
