package io.github.brasarix.lexi

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectionTest {
    @get:Rule
    val endpoint = TestEndpoint()

    private fun select(text: String) = Robolectric.buildActivity(
        ProcessTextActivity::class.java,
        Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text),
    ).setup().get()

    @Test
    fun blankSelectionFinishesAndATrimmedOneIsLookedUp() {
        assertTrue(select("   ").isFinishing)
        endpoint.answer(wordAnswer("ubiquitous"))
        val activity = select("  ubiquitous  ")
        waitUntil { endpoint.server.requestCount == 1 }
        assertTrue(endpoint.server.takeRequest().body.readUtf8().contains("\\\"query\\\":\\\"ubiquitous\\\""))
        assertTrue(!activity.isFinishing)
    }
}
