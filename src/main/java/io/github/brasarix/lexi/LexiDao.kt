/*
 * Declares the SQL access the app makes to its three tables: a versioned lookup cache, flashcards
 * and lookup history. Two queries return Flows that re-emit as their tables change, and the rest
 * are suspend calls.
 */
package io.github.brasarix.lexi

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
internal interface LexiDao {
    /**
     * A cached entry counts only when its stored version equals the caller's. A row with any other
     * version yields null, and cache then overwrites it because id is the key.
     */
    @Query("SELECT * FROM lookup_cache WHERE id = :id AND version = :version LIMIT 1")
    suspend fun cached(id: String, version: Int): CachedLookup?

    @Upsert
    suspend fun cache(lookup: CachedLookup)

    @Query("SELECT * FROM flashcards ORDER BY savedAt DESC")
    fun observeCards(): Flow<List<CardRow>>

    @Upsert
    suspend fun add(card: CardRow): Long

    @Query("SELECT * FROM flashcards")
    suspend fun allCards(): List<CardRow>

    @Query("SELECT * FROM flashcards WHERE id = :id LIMIT 1")
    suspend fun card(id: String): CardRow?

    @Update
    suspend fun update(card: CardRow)

    /**
     * Returns how many rows changed. Ids that match no card are simply ignored.
     */
    @Query("UPDATE flashcards SET archived = :archived WHERE id IN (:ids)")
    suspend fun setArchived(ids: List<String>, archived: Boolean): Int

    @Query("DELETE FROM flashcards WHERE id IN (:ids)")
    suspend fun deleteCards(ids: List<String>): Int

    /**
     * REPLACE keeps one history row per id, so viewing the same lookup again moves it to the top
     * with the new viewedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordHistory(row: HistoryRow)

    /**
     * The left join keeps history entries that have no saved card, and for those savedResultJson
     * is null.
     */
    @Query(
        "SELECT id, lookup_history.text AS text, context, viewedAt, resultJson AS savedResultJson " +
            "FROM lookup_history LEFT JOIN flashcards USING(id) ORDER BY viewedAt DESC",
    )
    fun observeHistory(): Flow<List<HistoryLookupRow>>

    /**
     * A card counts by lastCompletedAt, or by lastReviewAt when that is null. Both bounds are
     * inclusive, and results come oldest first.
     */
    @Query("SELECT resultJson FROM flashcards WHERE COALESCE(lastCompletedAt, lastReviewAt) BETWEEN :start AND :end ORDER BY COALESCE(lastCompletedAt, lastReviewAt)")
    suspend fun reviewedResults(start: Long, end: Long): List<String>

    @Query("DELETE FROM lookup_history WHERE id IN (:ids)")
    suspend fun deleteHistory(ids: List<String>)

    @Query("DELETE FROM lookup_history")
    suspend fun clearHistory()
}
