@file:JvmName("LexiDatabaseKt")

package io.github.brasarix.lexi

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Adds the first-review timestamp and the lookup history table.
val LexiMigration1To2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable, so existing rows get NULL and need no default.
        db.execSQL("ALTER TABLE flashcards ADD COLUMN firstReviewAt INTEGER")
        db.execSQL("CREATE TABLE IF NOT EXISTS lookup_history (id TEXT NOT NULL, text TEXT NOT NULL, context TEXT NOT NULL, viewedAt INTEGER NOT NULL, PRIMARY KEY(id))")
    }
}

// Adds the completion timestamp, backfilled from the last review of cards in review phase.
val LexiMigration2To3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE flashcards ADD COLUMN lastCompletedAt INTEGER")
        // Only review-phase cards are backfilled; the rest keep NULL until they complete.
        db.execSQL("UPDATE flashcards SET lastCompletedAt = lastReviewAt WHERE phase = 'REVIEW'")
    }
}
