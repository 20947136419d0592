/*
 * Exercises LexiModel's provider form against TestEndpoint. Models are fetched from a mock models
 * endpoint, a provider is tested and saved, and plain HTTP and a rejected key are refused.
 * feedback() runs one form action, drains the main looper until the form is no longer busy, and
 * returns the English feedback the form shows.
 */
package io.github.brasarix.lexi

import android.content.Context
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProviderFormTest {
    @get:Rule
    val endpoint = TestEndpoint()
    private val model by lazy { LexiModel(endpoint.app) }
    /**
     * The mock server's /v1 base, which is HTTPS-free but accepted here.
     */
    private val url get() = endpoint.server.url("/v1").toString()

    /** Runs a form action and returns its English feedback once the form is no longer busy. */
    private fun feedback(action: () -> Unit): String {
        action()
        val end = System.currentTimeMillis() + 10_000
        // The do-while idles at least once before checking busy, so work the action posted runs
        // before the first check.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (model.providerForm.value.busy && System.currentTimeMillis() < end)
        return model.providerForm.value.feedback!!.text.en
    }

    @Test
    fun fetchedModelIsPickedAndSaved() {
        // The list is unsorted and repeats m1. The feedback counts 2 distinct models, and the form
        // lists them sorted.
        endpoint.server.enqueue(MockResponse().setBody("""{"data":[{"id":"m2"},{"id":"m1"},{"id":"m1"}]}"""))
        assertEquals("Found 2 models.", feedback { model.fetchModels(url, "new-key") })
        assertEquals(listOf("m1", "m2"), model.providerForm.value.models)
        assertEquals("/v1/models", endpoint.server.takeRequest().path)

        // This answer is what the model test request receives. The settings are saved only after
        // it succeeds.
        endpoint.answer("""{"ok":true}""")
        assertEquals("The model responded successfully. Settings saved.", feedback { model.saveProvider(url, "m2", "new-key") })
        assertEquals(ProviderConfig(url, "m2", "new-key"), endpoint.app.settings.config())
        assertEquals(ProviderInfo(url, "m2", true), model.provider.value)
        // None of the values in the lexi-provider preferences file contains the key as plain text.
        val stored = endpoint.app.getSharedPreferences("lexi-provider", Context.MODE_PRIVATE).all.values
        assertFalse(stored.any { "new-key" in it.toString() })
    }

    @Test
    fun plainHttpAndRejectedKeyGiveTheirMessagesAndSaveNothing() {
        // The http scheme is refused before any request is made.
        assertEquals("Enter a valid HTTPS endpoint.", feedback { model.fetchModels("http://example.com/v1", "key") })
        endpoint.fail(401, """{"error":{"message":"Incorrect API key provided: bad-key"}}""")
        assertEquals(
            "The API key is invalid or expired (HTTP 401).\nIncorrect API key provided: [密钥已隐藏]",
            feedback { model.saveProvider(url, "m2", "bad-key") }
        )
        assertEquals(true, model.providerForm.value.feedback!!.isError)
        // The settings still hold TestEndpoint's original configuration, so the rejected save
        // changed nothing.
        assertEquals(ProviderConfig(url, "test-model", "test-key"), endpoint.app.settings.config())
    }
}
