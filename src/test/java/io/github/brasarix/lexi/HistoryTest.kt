/*
 * Checks that lookups made through LexiModel are recorded in the repository's history, newest
 * first and with their Chinese meaning, and that deleting one entry and clearing all entries both
 * work. A second test renders HistoryPage with outer padding and checks that the padding is
 * applied once. TestEndpoint serves one queued answer for each lookup.
 */
package io.github.brasarix.lexi

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val endpoint = TestEndpoint()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun lookupsAreRecordedNewestFirstThenDeletedAndCleared() {
        val model = LexiModel(endpoint.app)
        // Each answer is queued just before its search, and the loop waits for Ready before the
        // next one. That way each lookup takes its own answer, and the history times keep the
        // order alpha, beta, gamma.
        listOf("alpha" to "甲", "beta" to "乙", "gamma" to "丙").forEach { (word, zh) ->
            endpoint.answer(wordAnswer(word, zh))
            model.search(word, "")
            waitUntil { model.lookup.value is LookupState.Ready }
        }
        // A lambda, so each call reads the history as it is at that moment.
        val history = { runBlocking { endpoint.app.repository.history.first() } }
        assertEquals(listOf("gamma" to "丙", "beta" to "乙", "alpha" to "甲"), history().map { it.row.text to it.meaning })

        // In newest-first order, index 1 is beta.
        model.deleteHistory(listOf(history()[1].row.id))
        waitUntil { history().size == 2 }
        assertEquals(listOf("gamma", "alpha"), history().map { it.row.text })
        // clearHistory is started only after the model is no longer working on the delete.
        waitUntil { !model.working.value }
        model.clearHistory()
        waitUntil { history().isEmpty() }
    }

    @Test
    fun pagePaddingIsAppliedOnce() {
        // The activity is launched only to host content. setContent replaces its screen with a
        // lone HistoryPage that has empty lists and no-op callbacks.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { HistoryPage(Modifier.padding(top = 40.dp), emptyList(), false, false, {}, {}, {}, {}, {}) } }
            // The back button sits 8dp below the page's own 40dp top padding.
            assertEquals(48.dp, compose.onNodeWithText("← 返回查词").getBoundsInRoot().top)
        }
    }
}
