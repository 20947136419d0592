/*
 * Declares the version 3 schema of three entity tables and exposes their one DAO.
 */
package io.github.brasarix.lexi

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CachedLookup::class, CardRow::class, HistoryRow::class],
    version = 3,
)
internal abstract class LexiDatabase : RoomDatabase() {
    abstract fun lexiDao(): LexiDao
}
