/*
 * Tests library management in two ways. Through LexiModel, pausing and deleting cards must give
 * their English notices and change the stored cards. Through the Compose UI of MainActivity, a
 * type chip and a language tab must filter the library together. Cards go straight into the
 * application's repository before the model or activity is created, and stored reads them back for
 * the assertions.
 */
package io.github.brasarix.lexi

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<LexiApplication>()
    /**
     * A getter, so each use reads the repository's current list.
     */
    private val stored get() = runBlocking { app.repository.cards.first() }

    /**
     * Waits up to 5 s for the expected notice while the model is no longer working. The final
     * assert then reports whatever notice was left.
     */
    private fun LexiModel.awaitNotice(english: String) {
        val end = System.currentTimeMillis() + 5_000
        // Both conditions are needed: a matching notice can appear while working is still true,
        // and a stale notice can remain once work ends.
        while ((notice.value?.en != english || working.value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(english, notice.value?.en)
    }

    @Test
    fun pausingAndDeletingSelectedCardsThroughTheModel() {
        runBlocking { listOf("serendipity", "ephemeral").forEach { app.repository.save(wordResult(it)) } }
        val model = LexiModel(app)
        // The test relies on a result's id depending only on its input, so a fresh wordResult
        // gives the saved card's id.
        val id = wordResult("serendipity").id

        model.setPaused(listOf(id), true)
        model.awaitNotice("Paused 1 cards")
        // Pausing shows up in storage as the archived flag.
        assertTrue(stored.single { it.id == id }.archived)

        model.deleteCards(listOf(id))
        model.awaitNotice("Deleted 1 cards")
        // Only ephemeral remains after the delete.
        assertEquals(listOf(wordResult("ephemeral").id), stored.map { it.id })
    }

    @Test
    fun typeAndLanguageChipsFilterTogether() {
        runBlocking {
            app.repository.save(wordResult("serendipity"))
            // Hand-written answers decode into an English sentence and a Chinese term. Together
            // with the word above, that makes three cards that differ by language and type.
            LookupInput("I have been there.").let {
                app.repository.save(LookupResult(it, it.decodeAnalysis("""{"query_type":"en_sentence","source_en":"I have been there.","natural_translation_zh":"我去过那里。"}""")))
            }
            LookupInput("马马虎虎").let {
                app.repository.save(LookupResult(it, it.decodeAnalysis("""{"query_type":"zh_term","word":"careless","source_zh":"马马虎虎","definitions":[{"pos":"adj.","en":"careless","zh":"马虎"}]}""")))
            }
        }
        freshViewModels()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The library tab is opened, and the wait lasts until the sentence card is drawn.
            compose.onNodeWithText("词库").performClick()
            compose.waitForText("I have been there.")
            // The chip comes before the card labels.
            compose.onAllNodesWithText("英文 · 单词")[0].performClick()
            // Only the English word card matches both the English language and the word type.
            compose.onNodeWithText("serendipity").assertExists()
            listOf("I have been there.", "马马虎虎").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
            // Another language resets the type.
            compose.onNodeWithText("中文词库").performClick()
            // In the Chinese library, only the Chinese term is shown, and no English card is left
            // over from the earlier type chip.
            compose.onNodeWithText("马马虎虎").assertExists()
            listOf("serendipity", "I have been there.").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        }
    }
}
