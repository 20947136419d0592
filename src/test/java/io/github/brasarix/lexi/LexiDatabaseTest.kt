/*
 * Writes a version-1 SQLite file by hand with one learning and one review flashcard. The file is
 * then opened through Room with both migrations, to check that the upgrade keeps the cards, fills
 * the new completion fields and makes the history table usable.
 */
package io.github.brasarix.lexi

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LexiDatabaseTest {
    @Test
    fun versionOneDatabaseMigratesWithItsCards() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<LexiApplication>()
        // This is the path Room opens for the name lexi.db. Its parent directory may not exist
        // yet, so it is created.
        val file = app.getDatabasePath("lexi.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE lookup_cache (id TEXT NOT NULL, version INTEGER NOT NULL, resultJson TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE flashcards (id TEXT NOT NULL, resultJson TEXT NOT NULL, savedAt INTEGER NOT NULL, dueAt INTEGER NOT NULL, lastReviewAt INTEGER, stability REAL NOT NULL, difficulty REAL NOT NULL, reviews INTEGER NOT NULL, lapses INTEGER NOT NULL, phase TEXT NOT NULL, archived INTEGER NOT NULL, PRIMARY KEY(id))")
            // Column order follows the CREATE TABLE above: lastReviewAt is 3 here and 7 for the
            // review card.
            db.execSQL("INSERT INTO flashcards VALUES ('learning', '{}', 1, 2, 3, 1.5, 5.0, 1, 0, 'LEARNING', 0)")
            db.execSQL("INSERT INTO flashcards VALUES ('review', '{}', 1, 2, 7, 1.5, 5.0, 2, 0, 'REVIEW', 0)")
            // Marking the file as version 1 makes Room run LexiMigration1To2 and then
            // LexiMigration2To3 when the file is opened.
            db.version = 1
        }
        val database = Room.databaseBuilder(app, LexiDatabase::class.java, "lexi.db")
            .addMigrations(LexiMigration1To2, LexiMigration2To3)
            .build()
        // Room opens the file, and so migrates it, only on first access, which is the card query
        // below.
        val dao = database.lexiDao()
        val learning = dao.card("learning")!!
        // The learning card keeps no completion time even though it has lastReviewAt 3. The
        // review-phase card gets its lastReviewAt of 7 as lastCompletedAt.
        assertNull(learning.firstReviewAt)
        assertNull(learning.lastCompletedAt)
        assertEquals(7L, dao.card("review")!!.lastCompletedAt)
        // A history row keyed to a migrated card is stored and read back, with the card's id as
        // its entry id.
        dao.recordHistory(HistoryRow("learning", "learning", "", 9))
        assertEquals(listOf("learning"), dao.observeHistory().first().map { it.entry.id })
        database.close()
    }
}
