package io.github.brasarix.lexi

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = ApplicationProvider.getApplicationContext<LexiApplication>()
    private val stored get() = runBlocking { app.repository.cards.first() }

    private fun LexiModel.awaitNotice(english: String) {
        val end = System.currentTimeMillis() + 5_000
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
        val id = wordResult("serendipity").id

        model.setPaused(listOf(id), true)
        model.awaitNotice("Paused 1 cards")
        assertTrue(stored.single { it.id == id }.archived)

        model.deleteCards(listOf(id))
        model.awaitNotice("Deleted 1 cards")
        assertEquals(listOf(wordResult("ephemeral").id), stored.map { it.id })
    }
}
