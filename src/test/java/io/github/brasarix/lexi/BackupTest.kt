/*
 * Runs LexiModel's backup actions under Robolectric against one cache file reached through a file
 * Uri. Export writes the library as JSON, restore reads it back, and exportPdf writes a PDF. Each
 * action reports only through the model's notice, so notice() starts the action and then polls
 * that notice while draining the main looper. The tests check that a backup round-trips exactly,
 * that malformed, wrong-version or invalid backups import nothing at all, and that the PDF holds
 * each card's headword.
 */
package io.github.brasarix.lexi

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    private val app = ApplicationProvider.getApplicationContext<LexiApplication>()
    /**
     * Read from the application on each use, so every test sees the same repository that LexiModel
     * uses.
     */
    private val repository get() = app.repository
    private val model by lazy { LexiModel(app) }
    private val file by lazy { File(app.cacheDir, "b.json") }
    private val uri by lazy {
        // Robolectric fails to close the descriptor ContentResolver writes a file: Uri through
        // (Java 17 keeps java.io closed), so writes go straight to the file; reads are untouched.
        Uri.fromFile(file).also { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) } }
    }

    /**
     * Saves each word as a lookup result decoded from wordAnswer, then returns the first emission
     * of the repository's card list.
     */
    private fun cards(vararg words: String) = runBlocking {
        words.forEach { repository.save(LookupResult(LookupInput(it), LookupInput(it).decodeAnalysis(wordAnswer(it)))) }
        repository.cards.first()
    }

    /** Runs a LexiModel action and gives its notice in English. */
    private fun notice(action: LexiModel.(Uri) -> Unit): String {
        // Clearing first keeps a notice left by an earlier action from ending the wait below at
        // once.
        model.clearNotice()
        model.action(uri)
        // Waits up to 10 s. Idling the main looper runs work posted to it, and the sleep gives
        // background work time. On timeout the !! below throws instead of returning.
        val end = System.currentTimeMillis() + 10_000
        while (model.notice.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return model.notice.value!!.en
    }

    @Test
    fun exportedBackupRestoresIntoAnEmptyLibrary() {
        val saved = cards("serendipity", "ephemeral")
        val library = runBlocking {
            // Rating one card and archiving the other gives both non-default state, so the
            // equality check after restore covers schedules and the archived flag too.
            repository.rate(saved[0], Rating.GOOD, 20, false)
            repository.setArchived(listOf(saved[1].id), true)
            repository.cards.first()
        }
        assertEquals("Exported 2 cards", notice(LexiModel::export))
        // Deleting every card makes the restore land in an empty library.
        runBlocking { repository.deleteCards(library.map { it.id }) }
        assertEquals("Imported 2 cards", notice(LexiModel::restore))
        // The whole SavedCard list must match, which includes ids, schedules and archived flags.
        assertEquals(library, runBlocking { repository.cards.first() })
    }

    @Test
    fun refusedBackupsImportNothing() {
        val card = cards("serendipity").single()
        assertEquals("Exported 1 cards", notice(LexiModel::export))
        // The real export text is kept so that a version-2 variant can be made from it by string
        // replacement.
        val backup = file.readText()
        // With the library empty, the final check shows that none of the refused restores imported
        // anything.
        runBlocking { repository.deleteCards(listOf(card.id)) }
        mapOf(
            """{"name":"notes","items":[]}""" to "Choose a valid JSON backup exported from Lexi.",
            backup.replace("\"version\":1", "\"version\":2") to "This backup version is unsupported.",
            // The valid card comes first: nothing is imported before every card is checked.
            lexiJson.encodeToString(Backup(1, listOf(card, card.copy(savedAt = 0)))) to
                "The backup contains invalid cards. No cards were imported.",
        ).forEach { (text, message) ->
            file.writeText(text)
            assertEquals(message, notice(LexiModel::restore))
        }
        assertEquals(emptyList<SavedCard>(), runBlocking { repository.cards.first() })
    }

    @Test
    fun pdfOfTwoCardsHoldsTheirHeadwords() {
        cards("serendipity", "ephemeral")
        assertEquals("Exported 2 cards to PDF", notice(LexiModel::exportPdf))
        // ISO_8859_1 maps each byte to one character, so the PDF's bytes can be searched as text.
        // In PDF, "(text) Tj" shows a literal string.
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf, "(serendipity) Tj" in pdf && "(ephemeral) Tj" in pdf)
    }
}
