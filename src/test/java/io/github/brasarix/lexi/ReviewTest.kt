/*
 * Covers spaced review at four levels: ReviewScheduler's intervals and phases, buildReviewQueue's
 * daily limit per word key and its order, and ReviewSession's requeuing within a day. It also
 * covers Repository.rate's refusals and, in the UI, a new word first shown in English and, after a
 * lapse, prompted in Chinese. Fixed times keep every schedule deterministic. wordResult is
 * top-level, so other tests such as LibraryTest also build cards with it.
 */
package io.github.brasarix.lexi

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One day in milliseconds.
 */
private const val Day = 86_400_000L
private const val Now = 1_700_000_000_000L

/** A word's lookup result, decoded from the answer a prompt-following endpoint gives. */
fun wordResult(word: String, context: String = "") =
    LookupInput(word, context).let { LookupResult(it, it.decodeAnalysis(wordAnswer(word))) }

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every card is saved at time 1, with the schedule the test gives.
     */
    private fun card(word: String, schedule: ReviewState, context: String = "") =
        SavedCard(wordResult(word, context), 1L, schedule)

    @Test
    fun schedulerFirstReviewLapseAndSameDay() {
        // A first GOOD on a new card skips learning: the phase becomes REVIEW and the card is due
        // 4 days later.
        val first = ReviewScheduler.rate(ReviewState(Now), Rating.GOOD, Now)
        assertEquals(ReviewPhase.REVIEW, first.phase)
        assertEquals(Now + 4 * Day, first.dueAt)

        // AGAIN at the due time counts one lapse and brings the card back in 60 s.
        val lapse = ReviewScheduler.rate(first, Rating.AGAIN, first.dueAt)
        assertEquals(ReviewPhase.RELEARNING, lapse.phase)
        assertEquals(1, lapse.lapses)
        assertEquals(first.dueAt + 60_000L, lapse.dueAt)

        // An hour later is the same day: GOOD keeps a large stability instead of lowering it.
        assertEquals(10.0, ReviewScheduler.rate(first.copy(stability = 10.0), Rating.GOOD, Now + 3_600_000L).stability, 0.0)
    }

    @Test
    fun queueSpendsTheDailyLimitPerWordKeyAndPutsNewCardsLast() {
        val learning = ReviewState(Now - 10, Now - Day, 1.0, 5.0, 1, 0, ReviewPhase.LEARNING)
        val sameWordNew = card("serendipity", ReviewState(Now - 1_000))
        val sameWordLearning = card("serendipity", learning, "found by chance")
        val otherNew = card("ephemeral", ReviewState(Now - 2_000))
        val notDue = card("quixotic", learning.copy(dueAt = Now + 1))
        val cards = listOf(sameWordNew, sameWordLearning, otherNew, notDue)
        // With a limit of 1, serendipity's two cards share a word key and so spend a single unit.
        // Its learning card comes before its new card. ephemeral, a new card under another key,
        // has no unit left, and quixotic is not yet due.
        assertEquals(listOf(sameWordLearning, sameWordNew), buildReviewQueue(cards, 1, Now, emptySet()))
        // A limit of 0 still admits a card whose word key is in the passed set.
        assertEquals(listOf(otherNew), buildReviewQueue(listOf(otherNew), 0, Now, setOf(otherNew.result.reviewWordKey)))
    }

    @Test
    fun sessionRequeuesAgainAndHardAndCompletesGood() {
        // Eight new cards, all due at Now, which falls inside the one-day window below.
        val cards = listOf("alpha", "bravo", "charlie", "delta", "echo", "foxtrot", "golf", "hotel").map { card(it, ReviewState(Now)) }
        val day = ReviewDay(Now - 1, Now + Day)
        val ids = cards.map { it.id }
        // The queue starts with all eight cards in list order.
        val session = ReviewSession().sync(day, ids.toSet(), cards)
        val first = ids.first()
        // Across ten seeds, AGAIN puts the card back at index 2 or 3 and HARD at index 5 or 6. The
        // random offset stays within those bands.
        repeat(10) { seed ->
            assertTrue(session.rated(first, 1, Rating.AGAIN, Random(seed)).sessionQueue.indexOfFirst { it.id == first } in 2..3)
            assertTrue(session.rated(first, 1, Rating.HARD, Random(seed)).sessionQueue.indexOfFirst { it.id == first } in 5..6)
        }
        // The test reuses session for every call, relying on rated returning a new session instead
        // of changing this one.
        assertEquals(ReviewQueueEntry(first, 1, 1), session.rated(first, 1, Rating.AGAIN).sessionQueue.single { it.id == first })
        // A completed card is not queued again by a later sync of the same day.
        val done = session.rated(first, 1, Rating.GOOD).sync(day, ids.toSet(), cards)
        // The other seven cards remain in their original order.
        assertEquals(ids.drop(1), done.sessionQueue.map { it.id })
    }

    @Test
    fun repositoryRefusesStaleNotYetDueArchivedAndOverLimitCards() = runBlocking {
        val repository = ApplicationProvider.getApplicationContext<LexiApplication>().repository
        repository.save(wordResult("serendipity"))
        repository.save(wordResult("ephemeral"))
        val (ephemeral, saved) = repository.cards.first().sortedBy { it.result.input.text }
        // A copy whose dueAt is 1 ms earlier than the stored one is stale, so rate refuses it and
        // returns null.
        assertNull(repository.rate(saved.copy(schedule = saved.schedule.copy(dueAt = saved.schedule.dueAt - 1)), Rating.GOOD, 20, false))

        // The interval is measured from the recorded review time, 4 days for a first GOOD.
        val rated = repository.rate(saved, Rating.GOOD, 20, false)!!
        assertEquals(rated.schedule.lastReviewAt!! + 4 * Day, rated.schedule.dueAt)
        // The rated card is no longer due, so a second plain rating the same day is refused.
        assertNull(repository.rate(rated, Rating.GOOD, 20, false))

        // A same-session redo of a card rated today passes the due check, but not when archived.
        repository.setArchived(listOf(rated.id), true)
        assertNull(repository.rate(rated, Rating.AGAIN, 20, true))
        repository.setArchived(listOf(rated.id), false)
        // The same redo is accepted once the card is unarchived.
        assertNotNull(repository.rate(rated, Rating.AGAIN, 20, true))

        // serendipity used today's only unit, so a new word waits.
        assertNull(repository.rate(ephemeral, Rating.GOOD, 1, false))
        // A limit of 2 leaves a unit for the new word after serendipity's.
        assertNotNull(repository.rate(ephemeral, Rating.GOOD, 2, false))
    }

    @Test
    fun newWordIsRecognisedThenAfterForgotAskedForExpression() {
        // Only one card exists, so the review page shows only serendipity.
        runBlocking { ApplicationProvider.getApplicationContext<LexiApplication>().repository.save(wordResult("serendipity")) }
        freshViewModels()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("复习").performClick()
            compose.waitForText("点按卡片查看答案")
            // An even expected review count: the word is recognised.
            compose.onNodeWithText("serendipity").performClick()
            // Tapping the card reveals the answer, which includes the meaning section.
            compose.onNodeWithText("释义").assertExists()
            compose.onNodeWithText("忘了").performClick()
            // Back with an odd count: the Chinese prompt asks for the word.
            compose.waitForText("点按卡片查看答案")
            compose.onNodeWithText("serendipity").assertDoesNotExist()
            // Tapping the meaning label reveals the answer, and with it the English word.
            compose.onNodeWithText("释义").performClick()
            compose.onNodeWithText("serendipity").assertExists()
        }
    }
}
