/*
 * Implements LexiDatabase on Room, supplying the open delegate that creates and validates the
 * three tables, the invalidation tracker that lets Flow queries re-run, and a lazily built
 * LexiDao_Impl. A new file gets its tables from createAllTables. An older file goes through the
 * builder's migrations and must then pass onValidateSchema. In both cases onOpen starts change
 * tracking, so the schema here, the entities and the migrations must agree column for column.
 */
package io.github.brasarix.lexi

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

internal class LexiDatabase_Impl : LexiDatabase() {
  /**
   * One DAO instance per database object, created on the first lexiDao call.
   */
  private val _lexiDao: Lazy<LexiDao> = lazy {
    LexiDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the @Database version, and the first hash string is the one
    // createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "b52696d89dcbcd4a11d122bcf4735049", "23c6f08101fb85277e5737412fbe5e05") {
      // Runs for a brand-new database file. Existing files reach version 3 through
      // LexiMigration1To2 and LexiMigration2To3 instead.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lookup_cache` (`id` TEXT NOT NULL, `version` INTEGER NOT NULL, `resultJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Includes firstReviewAt and lastCompletedAt, the nullable INTEGER columns the two
        // migrations add with ALTER TABLE. ALTER TABLE appends them last, which validation accepts
        // because it compares columns by name, not position.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcards` (`id` TEXT NOT NULL, `resultJson` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `lastReviewAt` INTEGER, `stability` REAL NOT NULL, `difficulty` REAL NOT NULL, `reviews` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `phase` TEXT NOT NULL, `archived` INTEGER NOT NULL, `firstReviewAt` INTEGER, `lastCompletedAt` INTEGER, PRIMARY KEY(`id`))")
        // Same columns and key as the table LexiMigration1To2 creates, so fresh and migrated files
        // both pass validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lookup_history` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, `context` TEXT NOT NULL, `viewedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b52696d89dcbcd4a11d122bcf4735049')")
      }

      // Drops the three entity tables but leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `lookup_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `flashcards`")
        connection.execSQL("DROP TABLE IF EXISTS `lookup_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starting the invalidation tracker here is what lets observeCards and observeHistory
      // re-emit after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks lookup_cache, then flashcards, then lookup_history, and returns at the first
      // mismatch with an expected-versus-found message. For example, a flashcards table lacking
      // lastCompletedAt passes the first check and fails the second.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLookupCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary-key position (1 for the
        // single key column, 0 otherwise), default value and origin.
        _columnsLookupCache.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookupCache.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookupCache.put("resultJson", TableInfo.Column("resultJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the table must have no foreign keys and no indices. An index added only
        // in SQL would fail the comparison.
        val _foreignKeysLookupCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLookupCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLookupCache: TableInfo = TableInfo("lookup_cache", _columnsLookupCache, _foreignKeysLookupCache, _indicesLookupCache)
        // Reads the table's actual columns, keys and indices from the open connection.
        val _existingLookupCache: TableInfo = read(connection, "lookup_cache")
        if (!_infoLookupCache.equals(_existingLookupCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lookup_cache(io.github.brasarix.lexi.CachedLookup).
              | Expected:
              |""".trimMargin() + _infoLookupCache + """
              |
              | Found:
              |""".trimMargin() + _existingLookupCache)
        }
        val _columnsFlashcards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFlashcards.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("resultJson", TableInfo.Column("resultJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // lastReviewAt, firstReviewAt and lastCompletedAt are the only nullable flashcards
        // columns, matching the bare INTEGER type the create statement and migrations give them.
        _columnsFlashcards.put("lastReviewAt", TableInfo.Column("lastReviewAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("stability", TableInfo.Column("stability", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("difficulty", TableInfo.Column("difficulty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("reviews", TableInfo.Column("reviews", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // phase is stored as text, and LexiMigration2To3 compares it with 'REVIEW' when it
        // backfills lastCompletedAt.
        _columnsFlashcards.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // archived is an INTEGER column, the one setArchived writes from a Boolean.
        _columnsFlashcards.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("firstReviewAt", TableInfo.Column("firstReviewAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlashcards.put("lastCompletedAt", TableInfo.Column("lastCompletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlashcards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlashcards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlashcards: TableInfo = TableInfo("flashcards", _columnsFlashcards, _foreignKeysFlashcards, _indicesFlashcards)
        val _existingFlashcards: TableInfo = read(connection, "flashcards")
        if (!_infoFlashcards.equals(_existingFlashcards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |flashcards(io.github.brasarix.lexi.CardRow).
              | Expected:
              |""".trimMargin() + _infoFlashcards + """
              |
              | Found:
              |""".trimMargin() + _existingFlashcards)
        }
        val _columnsLookupHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLookupHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookupHistory.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookupHistory.put("context", TableInfo.Column("context", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLookupHistory.put("viewedAt", TableInfo.Column("viewedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLookupHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLookupHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLookupHistory: TableInfo = TableInfo("lookup_history", _columnsLookupHistory, _foreignKeysLookupHistory, _indicesLookupHistory)
        val _existingLookupHistory: TableInfo = read(connection, "lookup_history")
        if (!_infoLookupHistory.equals(_existingLookupHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lookup_history(io.github.brasarix.lexi.HistoryRow).
              | Expected:
              |""".trimMargin() + _infoLookupHistory + """
              |
              | Found:
              |""".trimMargin() + _existingLookupHistory)
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Lists the three tables whose writes notify observers. There are no views or shadow tables to
    // map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "lookup_cache", "flashcards", "lookup_history")
  }

  public override fun clearAllTables() {
    // Deletes every row of the three tables but keeps their schema. The false flag skips
    // foreign-key handling, matching the empty foreign-key sets declared in validation.
    super.performClear(false, "lookup_cache", "flashcards", "lookup_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Ties LexiDao to whatever converter classes LexiDao_Impl reports.
    _typeConvertersMap.put(LexiDao::class, LexiDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations exist, so upgrades from versions 1 and 2 depend on the manual
   * migrations added in LexiApplication.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  public override fun lexiDao(): LexiDao = _lexiDao.value
}
