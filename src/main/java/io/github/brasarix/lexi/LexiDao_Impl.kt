/*
 * Implements the LexiDao contract over a Room database, using SQLite statements for three tables:
 * lookup_cache, lookup_history and flashcards. The constructor builds one insert adapter per table
 * and an update adapter for flashcards. Every write method runs through performSuspending inside a
 * transaction, and every suspend read runs on a read-only connection without one. Each query
 * prepares a statement, binds arguments by 1-based position, resolves result columns by name
 * before stepping, maps rows into CachedLookup, HistoryRow, HistoryLookupRow or CardRow, and
 * closes the statement in a finally block. The two observe methods return Flows that rerun their
 * query when any table they list changes.
 */
package io.github.brasarix.lexi

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and the four adapters built in init. The adapters are created once and
 * reused by every call, and no field is reassigned after construction.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LexiDao_Impl(
  __db: RoomDatabase,
) : LexiDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Writes CachedLookup rows with INSERT OR REPLACE, so a row whose key clashes with a stored one
   * replaces it.
   */
  private val __insertAdapterOfCachedLookup: EntityInsertAdapter<CachedLookup>

  /**
   * Writes HistoryRow rows with INSERT OR REPLACE, so a repeated key overwrites the stored entry,
   * including its viewedAt.
   */
  private val __insertAdapterOfHistoryRow: EntityInsertAdapter<HistoryRow>

  /**
   * Writes CardRow rows with INSERT OR IGNORE, so adding a card whose key already exists leaves
   * the stored card and its review state unchanged.
   */
  private val __insertAdapterOfCardRow: EntityInsertAdapter<CardRow>

  /**
   * Rewrites every flashcards column of the row matched by the card's id. If no row has that id,
   * nothing changes and no error is raised.
   */
  private val __updateAdapterOfCardRow: EntityDeleteOrUpdateAdapter<CardRow>
  /**
   * Each adapter pairs a fixed SQL string with a bind function whose positions must follow that
   * string's column list exactly. Reordering one without the other stores values in the wrong
   * columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCachedLookup = object : EntityInsertAdapter<CachedLookup>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lookup_cache` (`id`,`version`,`resultJson`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedLookup) {
        // Positions 1 to 3 follow the column order in the INSERT above. The Int version is widened
        // to Long because integers are bound as 64-bit values.
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.version.toLong())
        statement.bindText(3, entity.resultJson)
      }
    }
    this.__insertAdapterOfHistoryRow = object : EntityInsertAdapter<HistoryRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lookup_history` (`id`,`text`,`context`,`viewedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryRow) {
        // Binds id, text, context and viewedAt in that order. All four are non-null, so no null
        // checks are needed.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.text)
        statement.bindText(3, entity.context)
        statement.bindLong(4, entity.viewedAt)
      }
    }
    this.__insertAdapterOfCardRow = object : EntityInsertAdapter<CardRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `flashcards` (`id`,`resultJson`,`savedAt`,`dueAt`,`lastReviewAt`,`stability`,`difficulty`,`reviews`,`lapses`,`phase`,`archived`,`firstReviewAt`,`lastCompletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CardRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.resultJson)
        statement.bindLong(3, entity.savedAt)
        statement.bindLong(4, entity.dueAt)
        // A missing timestamp is bound as SQL NULL, so a card that has never been reviewed keeps
        // lastReviewAt NULL rather than zero. The same pattern repeats for firstReviewAt and
        // lastCompletedAt.
        val _tmpLastReviewAt: Long? = entity.lastReviewAt
        if (_tmpLastReviewAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastReviewAt)
        }
        statement.bindDouble(6, entity.stability)
        statement.bindDouble(7, entity.difficulty)
        // reviews and lapses are Int counters widened to Long for binding. Readers narrow them
        // back with toInt.
        statement.bindLong(8, entity.reviews.toLong())
        statement.bindLong(9, entity.lapses.toLong())
        statement.bindText(10, entity.phase)
        // The Boolean archived flag is stored as 1 or 0. Readers below turn any non-zero value
        // back into true.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpFirstReviewAt: Long? = entity.firstReviewAt
        if (_tmpFirstReviewAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpFirstReviewAt)
        }
        val _tmpLastCompletedAt: Long? = entity.lastCompletedAt
        if (_tmpLastCompletedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastCompletedAt)
        }
      }
    }
    this.__updateAdapterOfCardRow = object : EntityDeleteOrUpdateAdapter<CardRow>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `flashcards` SET `id` = ?,`resultJson` = ?,`savedAt` = ?,`dueAt` = ?,`lastReviewAt` = ?,`stability` = ?,`difficulty` = ?,`reviews` = ?,`lapses` = ?,`phase` = ?,`archived` = ?,`firstReviewAt` = ?,`lastCompletedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CardRow) {
        // Positions 1 to 13 set every column, including id itself, to the card's values, mirroring
        // the insert binding.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.resultJson)
        statement.bindLong(3, entity.savedAt)
        statement.bindLong(4, entity.dueAt)
        val _tmpLastReviewAt: Long? = entity.lastReviewAt
        if (_tmpLastReviewAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpLastReviewAt)
        }
        statement.bindDouble(6, entity.stability)
        statement.bindDouble(7, entity.difficulty)
        statement.bindLong(8, entity.reviews.toLong())
        statement.bindLong(9, entity.lapses.toLong())
        statement.bindText(10, entity.phase)
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpFirstReviewAt: Long? = entity.firstReviewAt
        if (_tmpFirstReviewAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpFirstReviewAt)
        }
        val _tmpLastCompletedAt: Long? = entity.lastCompletedAt
        if (_tmpLastCompletedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastCompletedAt)
        }
        // Position 14 fills the WHERE id = ? clause. Because the same id is also bound at position
        // 1, the row is found by its id and the id column keeps its value.
        statement.bindText(14, entity.id)
      }
    }
  }

  /**
   * Stores a lookup result in a write transaction and replaces any stored row with a clashing key.
   */
  public override suspend fun cache(lookup: CachedLookup): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCachedLookup.insert(_connection, lookup)
  }

  /**
   * Records a history view in a write transaction. Recording the same key again overwrites the
   * earlier row.
   */
  public override suspend fun recordHistory(row: HistoryRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfHistoryRow.insert(_connection, row)
  }

  /**
   * Inserts a new card and returns the value from insertAndReturnId. Because the insert ignores
   * conflicts, a card whose key already exists is not overwritten, so changing a stored card goes
   * through update.
   */
  public override suspend fun add(card: CardRow): Long = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfCardRow.insertAndReturnId(_connection, card)
  }

  /**
   * Applies the update adapter. The row count from handle is not returned, so callers cannot tell
   * whether a row with that id existed.
   */
  public override suspend fun update(card: CardRow): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfCardRow.handle(_connection, card)
  }

  /**
   * Returns the cache entry only when both id and version match. Passing a different version makes
   * older entries read as misses (null) without deleting them.
   */
  public override suspend fun cached(id: String, version: Int): CachedLookup? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM lookup_cache WHERE id = ? AND version = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      _stmt.bindLong(_argIndex, version.toLong())
      // Column positions are resolved by name once, before stepping. getColumnIndexOrThrow throws
      // if the result lacks a column, so the call fails instead of reading a wrong index.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
      val _result: CachedLookup?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpVersion: Int
        _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
        val _tmpResultJson: String
        _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
        _result = CachedLookup(_tmpId,_tmpVersion,_tmpResultJson)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Joins each history row to the cached and saved results that share its id. The LEFT JOINs keep
   * history rows that have no cache entry or card, leaving cachedResult or savedResult null. Rows
   * come newest viewedAt first, with ties ordered by id so the order is stable.
   */
  public override fun observeHistory(): Flow<List<HistoryLookupRow>> {
    val _sql: String = """
        |
        |        SELECT history.*, cache.resultJson AS cachedResult, cards.resultJson AS savedResult
        |        FROM lookup_history AS history
        |        LEFT JOIN lookup_cache AS cache ON cache.id = history.id
        |        LEFT JOIN flashcards AS cards ON cards.id = history.id
        |        ORDER BY history.viewedAt DESC, history.id
        |    
        """.trimMargin()
    // The Flow reruns the query whenever lookup_history, lookup_cache or flashcards changes, so
    // caching a result or saving a card refreshes the history list too. Dropping a table name here
    // would leave the list stale after writes to that table.
    return createFlow(__db, false, arrayOf("lookup_history", "lookup_cache", "flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfViewedAt: Int = getColumnIndexOrThrow(_stmt, "viewedAt")
        // cachedResult and savedResult are the aliases from the SELECT. Renaming an alias in the
        // SQL without changing these names makes the lookup throw.
        val _columnIndexOfCachedResult: Int = getColumnIndexOrThrow(_stmt, "cachedResult")
        val _columnIndexOfSavedResult: Int = getColumnIndexOrThrow(_stmt, "savedResult")
        val _result: MutableList<HistoryLookupRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryLookupRow
          val _tmpHistory: HistoryRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpViewedAt: Long
          _tmpViewedAt = _stmt.getLong(_columnIndexOfViewedAt)
          _tmpHistory = HistoryRow(_tmpId,_tmpText,_tmpContext,_tmpViewedAt)
          val _tmpCachedResult: String?
          if (_stmt.isNull(_columnIndexOfCachedResult)) {
            _tmpCachedResult = null
          } else {
            _tmpCachedResult = _stmt.getText(_columnIndexOfCachedResult)
          }
          val _tmpSavedResult: String?
          if (_stmt.isNull(_columnIndexOfSavedResult)) {
            _tmpSavedResult = null
          } else {
            _tmpSavedResult = _stmt.getText(_columnIndexOfSavedResult)
          }
          // Each item bundles the HistoryRow with the two optional JSON strings.
          _item = HistoryLookupRow(_tmpHistory,_tmpCachedResult,_tmpSavedResult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the resultJson of cards whose lastReviewAt lies in the half-open range from start
   * inclusive to end exclusive. With start 100 and end 200, a review at 100 is included and one at
   * 200 is not. Cards never reviewed have a NULL lastReviewAt, which fails both comparisons, so
   * they are left out. When nothing matches, the list is empty.
   */
  public override suspend fun reviewedResults(start: Long, end: Long): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT resultJson FROM flashcards WHERE lastReviewAt >= ? AND lastReviewAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, start)
      _argIndex = 2
      _stmt.bindLong(_argIndex, end)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        // The SELECT names a single column, so index 0 is read directly instead of being looked up
        // by name.
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits the full card list, newest savedAt first and then by id, and emits again whenever the
   * flashcards table changes. Archived cards are included.
   */
  public override fun observeCards(): Flow<List<CardRow>> {
    val _sql: String = "SELECT * FROM flashcards ORDER BY savedAt DESC, id"
    return createFlow(__db, false, arrayOf("flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfLastReviewAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewAt")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfReviews: Int = getColumnIndexOrThrow(_stmt, "reviews")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfFirstReviewAt: Int = getColumnIndexOrThrow(_stmt, "firstReviewAt")
        val _columnIndexOfLastCompletedAt: Int = getColumnIndexOrThrow(_stmt, "lastCompletedAt")
        val _result: MutableList<CardRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpResultJson: String
          _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpLastReviewAt: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewAt)) {
            _tmpLastReviewAt = null
          } else {
            _tmpLastReviewAt = _stmt.getLong(_columnIndexOfLastReviewAt)
          }
          val _tmpStability: Double
          _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          val _tmpDifficulty: Double
          _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          val _tmpReviews: Int
          // reviews and lapses are read as Long and narrowed to Int, reversing the widening done
          // when binding.
          _tmpReviews = _stmt.getLong(_columnIndexOfReviews).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          // Any non-zero value reads as true, matching the 1 or 0 written by the adapters.
          _tmpArchived = _tmp != 0
          val _tmpFirstReviewAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstReviewAt)) {
            _tmpFirstReviewAt = null
          } else {
            _tmpFirstReviewAt = _stmt.getLong(_columnIndexOfFirstReviewAt)
          }
          val _tmpLastCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastCompletedAt)) {
            _tmpLastCompletedAt = null
          } else {
            _tmpLastCompletedAt = _stmt.getLong(_columnIndexOfLastCompletedAt)
          }
          _item =
              CardRow(_tmpId,_tmpResultJson,_tmpSavedAt,_tmpDueAt,_tmpLastReviewAt,_tmpStability,_tmpDifficulty,_tmpReviews,_tmpLapses,_tmpPhase,_tmpArchived,_tmpFirstReviewAt,_tmpLastCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same query as observeCards, for callers that need a snapshot inside a
   * suspend function rather than a stream.
   */
  public override suspend fun allCards(): List<CardRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM flashcards ORDER BY savedAt DESC, id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
      val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
      val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
      val _columnIndexOfLastReviewAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewAt")
      val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
      val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
      val _columnIndexOfReviews: Int = getColumnIndexOrThrow(_stmt, "reviews")
      val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
      val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfFirstReviewAt: Int = getColumnIndexOrThrow(_stmt, "firstReviewAt")
      val _columnIndexOfLastCompletedAt: Int = getColumnIndexOrThrow(_stmt, "lastCompletedAt")
      val _result: MutableList<CardRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: CardRow
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpResultJson: String
        _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
        val _tmpSavedAt: Long
        _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
        val _tmpDueAt: Long
        _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
        val _tmpLastReviewAt: Long?
        if (_stmt.isNull(_columnIndexOfLastReviewAt)) {
          _tmpLastReviewAt = null
        } else {
          _tmpLastReviewAt = _stmt.getLong(_columnIndexOfLastReviewAt)
        }
        val _tmpStability: Double
        _tmpStability = _stmt.getDouble(_columnIndexOfStability)
        val _tmpDifficulty: Double
        _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
        val _tmpReviews: Int
        _tmpReviews = _stmt.getLong(_columnIndexOfReviews).toInt()
        val _tmpLapses: Int
        _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
        val _tmpPhase: String
        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpFirstReviewAt: Long?
        if (_stmt.isNull(_columnIndexOfFirstReviewAt)) {
          _tmpFirstReviewAt = null
        } else {
          _tmpFirstReviewAt = _stmt.getLong(_columnIndexOfFirstReviewAt)
        }
        val _tmpLastCompletedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastCompletedAt)) {
          _tmpLastCompletedAt = null
        } else {
          _tmpLastCompletedAt = _stmt.getLong(_columnIndexOfLastCompletedAt)
        }
        _item =
            CardRow(_tmpId,_tmpResultJson,_tmpSavedAt,_tmpDueAt,_tmpLastReviewAt,_tmpStability,_tmpDifficulty,_tmpReviews,_tmpLapses,_tmpPhase,_tmpArchived,_tmpFirstReviewAt,_tmpLastCompletedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up a single card by id and returns null when none exists. Only the first returned row is
   * mapped.
   */
  public override suspend fun card(id: String): CardRow? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM flashcards WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfResultJson: Int = getColumnIndexOrThrow(_stmt, "resultJson")
      val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
      val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
      val _columnIndexOfLastReviewAt: Int = getColumnIndexOrThrow(_stmt, "lastReviewAt")
      val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
      val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
      val _columnIndexOfReviews: Int = getColumnIndexOrThrow(_stmt, "reviews")
      val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
      val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
      val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
      val _columnIndexOfFirstReviewAt: Int = getColumnIndexOrThrow(_stmt, "firstReviewAt")
      val _columnIndexOfLastCompletedAt: Int = getColumnIndexOrThrow(_stmt, "lastCompletedAt")
      val _result: CardRow?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpResultJson: String
        _tmpResultJson = _stmt.getText(_columnIndexOfResultJson)
        val _tmpSavedAt: Long
        _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
        val _tmpDueAt: Long
        _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
        val _tmpLastReviewAt: Long?
        if (_stmt.isNull(_columnIndexOfLastReviewAt)) {
          _tmpLastReviewAt = null
        } else {
          _tmpLastReviewAt = _stmt.getLong(_columnIndexOfLastReviewAt)
        }
        val _tmpStability: Double
        _tmpStability = _stmt.getDouble(_columnIndexOfStability)
        val _tmpDifficulty: Double
        _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
        val _tmpReviews: Int
        _tmpReviews = _stmt.getLong(_columnIndexOfReviews).toInt()
        val _tmpLapses: Int
        _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
        val _tmpPhase: String
        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
        val _tmpArchived: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
        _tmpArchived = _tmp != 0
        val _tmpFirstReviewAt: Long?
        if (_stmt.isNull(_columnIndexOfFirstReviewAt)) {
          _tmpFirstReviewAt = null
        } else {
          _tmpFirstReviewAt = _stmt.getLong(_columnIndexOfFirstReviewAt)
        }
        val _tmpLastCompletedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastCompletedAt)) {
          _tmpLastCompletedAt = null
        } else {
          _tmpLastCompletedAt = _stmt.getLong(_columnIndexOfLastCompletedAt)
        }
        _result =
            CardRow(_tmpId,_tmpResultJson,_tmpSavedAt,_tmpDueAt,_tmpLastReviewAt,_tmpStability,_tmpDifficulty,_tmpReviews,_tmpLapses,_tmpPhase,_tmpArchived,_tmpFirstReviewAt,_tmpLastCompletedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the history rows whose ids are in the list. The cache and flashcards tables are
   * untouched, so their data stays available.
   */
  public override suspend fun deleteHistory(ids: List<String>): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM lookup_history WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas, so three ids give IN (?,?,?).
    // The SQL is rebuilt on each call because its text depends on the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Ids are bound from position 1 in list order, one per placeholder.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every history row in one statement and leaves cached lookups and saved cards in place.
   */
  public override suspend fun clearHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM lookup_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets archived on the listed cards and returns how many rows actually changed. The archived !=
   * ? condition skips cards already in the target state, so only real flips are counted. For
   * example, archiving ids a and b when a is already archived returns 1.
   */
  public override suspend fun setArchived(ids: List<String>, archived: Boolean): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE flashcards SET archived = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    // With an empty ids list the clause becomes IN (), which SQLite accepts and which matches no
    // rows, so the call returns 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND archived != ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Position 1 takes the new archived value, positions 2 through 1 plus the list size take the
      // ids, and the last position takes the same value again for the != test. With two ids and
      // archived true, positions 1 to 4 are bound to 1, id, id, 1.
      var _argIndex: Int = 1
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Computed from the list size rather than taken from the loop counter; it gives the position
      // just after the last id.
      _argIndex = 2 + _inputSize
      val _tmp_1: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _stmt.step()
      // getTotalChangedRows reports the rows changed by the most recent statement on this
      // connection, which is the UPDATE just stepped.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the listed cards and returns how many rows were removed; ids with no matching card add
   * nothing to the count. History rows with those ids remain, and their savedResult becomes null
   * in observeHistory.
   */
  public override suspend fun deleteCards(ids: List<String>): Int = performSuspending(__db, false,
      true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM flashcards WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because every column maps to a
   * String, Long, Int, Double or Boolean that the binding code handles directly.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() {
        return emptyList()
      }
  }
}
