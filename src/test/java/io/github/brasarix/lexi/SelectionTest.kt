/*
 * Drives ProcessTextActivity through the text-selection intent, with TestEndpoint standing in for
 * the AI endpoint. A blank selection must be dropped, and a padded one must be sent trimmed.
 */
package io.github.brasarix.lexi

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own: its window stays open after it
class SelectionTest {
    @get:Rule
    val endpoint = TestEndpoint()

    /**
     * setup() takes the activity through create, start and resume, so the lookup has begun before
     * the test looks at it.
     */
    private fun select(text: String) = Robolectric.buildActivity(
        ProcessTextActivity::class.java,
        Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text),
    ).setup()

    @Test
    fun blankSelectionFinishesAndATrimmedOneIsLookedUp() {
        assertTrue(select("   ").get().isFinishing)
        endpoint.answer(wordAnswer("ubiquitous"))
        val activity = select("  ubiquitous  ")
        waitUntil { endpoint.server.requestCount == 1 }
        // The query sits escaped inside a string in the request's JSON, hence the
        // backslash-escaped quotes; matching it proves the padding spaces are gone.
        assertTrue(endpoint.server.takeRequest().body.readUtf8().contains("\\\"query\\\":\\\"ubiquitous\\\""))
        assertTrue(!activity.get().isFinishing)
        activity.destroy()
    }
}
