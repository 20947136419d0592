/*
 * Serves text and image lookups, keeps a viewing history and stores saved cards through a Room
 * database, using provider settings and a lookup service. Text lookups are validated and then
 * served from a versioned cache. A fresh analysis is fetched only when the cache has no current
 * one, and older cache entries are used when fetching fails; each served result is recorded in
 * history. One mutex makes text and image lookups run one at a time. Cards are stored as rows
 * holding the result as JSON plus schedule columns, and they move in and out through a versioned
 * JSON backup limited to 20 MiB.
 */
package io.github.brasarix.lexi

import android.content.ContentResolver
import android.net.Uri
import androidx.room.withTransaction
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class LexiRepository(
    private val database: LexiDatabase,
    private val settings: ProviderSettings,
    private val resolver: ContentResolver,
    private val service: LookupService,
) {
    internal val dao = database.lexiDao()
    private val lookupLock = Mutex()
    /**
     * Rows are decoded on the collector's dispatcher, because this flow has no flowOn. A malformed
     * row makes the flow throw.
     */
    val cards: Flow<List<SavedCard>> = dao.observeCards()
        .map { rows -> rows.map(CardRow::toCard) }
    /**
     * flowOn moves the conversion to Dispatchers.Default, so collectors on the main thread do not
     * run it.
     */
    val history: Flow<List<HistoryEntry>> = dao.observeHistory()
        .toHistoryEntries()
        .flowOn(Dispatchers.Default)

    suspend fun deleteHistory(ids: List<String>) {
        database.withTransaction { dao.deleteHistory(ids) }
    }

    suspend fun clearHistory() {
        dao.clearHistory()
    }

    suspend fun lookup(input: LookupInput): LookupResult {
        val normalized = input.normalized()
        if (!normalized.isValid()) {
            throw LookupFailure(
                message = "请输入要查询的内容。查询最多 800 字，上下文最多 1600 字。",
                english = "Enter a query of up to 800 characters and context of up to 1600 characters.",
            )
        }
        return lookupLock.withLock {
        // withLock is inline, so this return leaves lookup directly and still releases the lock.
        cached(normalized, 6)?.let { return remember(normalized, it) }
        val candidate = cached(normalized, 5)
        // A version 5 entry is accepted only if it has no English sentence. An entry that has one
        // is kept only as a fallback and causes a new fetch.
        if (candidate != null && candidate.explanation.englishSentence == null) return remember(normalized, candidate)

        // Older cached analyses only serve as a fallback when a fresh one can't be fetched.
        val fallback = candidate
            ?: cached(normalized, 4)
            ?: cached(normalized, 3)
            ?: cached(normalized, 2)
            ?: cached(normalized, 1)
        val config = try {
            settings.config()
        } catch (failure: LookupFailure) {
            // If reading settings fails but, for example, a version 3 entry exists, that entry is
            // returned and recorded, and the failure is dropped.
            return fallback?.let { remember(normalized, it) } ?: throw failure
        }
        if (config == null) {
            return fallback?.let { remember(normalized, it) }
                ?: throw LookupFailure(
                    message = "请先到设置填写模型名称和 API Key。",
                    english = "Configure your model and API key in Settings.",
                    opensSettings = true,
                )
        }

        val explanation = try {
            service.explain(normalized, config)
        } catch (failure: LookupFailure) {
            return fallback?.let { remember(normalized, it) } ?: throw failure
        }
        val result = LookupResult(normalized, explanation)
        // Fresh results are always cached as version 6, so the same input is served from the first
        // cache check next time.
        dao.cache(CachedLookup(result.id, 6, lexiJson.encodeToString(result)))
        remember(normalized, result)
        }
    }

    /**
     * Adds a history row stamped with the current time and returns the result unchanged, so
     * callers can return its value directly.
     */
    private suspend fun remember(input: LookupInput, result: LookupResult): LookupResult {
        dao.recordHistory(
            HistoryRow(
                id = result.id,
                text = input.text,
                context = input.context,
                viewedAt = System.currentTimeMillis(),
            ),
        )
        return result
    }

    private suspend fun cached(input: LookupInput, version: Int): LookupResult? =
        dao.cached(input.identity, version)?.let {
            try {
                val cached = lexiJson.decodeFromString<LookupResult>(it.resultJson)
                // Versions before 5 are matched by identity only.
                val valid = if (version >= 5) cached.input == input else cached.id == input.identity
                // Entries that cannot be decoded, or whose explanation fails validation, count as
                // cache misses rather than errors.
                cached.takeIf { valid && it.explanation.isValid() }
            } catch (_: SerializationException) {
                null
            }
        }

    /**
     * Image lookups never read the cache and have no fallback, so errors from settings or the
     * service reach the caller. The cache write and the history write share one transaction.
     */
    suspend fun lookupImage(base64Jpeg: String, context: String): LookupResult =
        lookupLock.withLock {
        val config = settings.config() ?: throw LookupFailure(
            message = "请先在设置中保存 AI 接口配置。",
            english = "Save an AI endpoint configuration in Settings.",
            opensSettings = true,
        )
        // Wraps the context in an input with empty text only to reuse the context normalization;
        // the text part is discarded.
        val normalizedContext = LookupInput("", context).normalized().context
        service.explainImage(base64Jpeg, normalizedContext, config).also { result ->
            database.withTransaction {
                dao.cache(CachedLookup(result.id, 6, lexiJson.encodeToString(result)))
                dao.recordHistory(
                    HistoryRow(
                        id = result.id,
                        text = result.input.text,
                        context = result.input.context,
                        viewedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
        }

    /**
     * Returns true only when an existing card's result is replaced by one with a higher
     * analysisVersion; its schedule columns are kept. A new insert returns false, and so does an
     * equal or lower version. Example: a stored card with version 2 and a result with version 3
     * gives an update and true.
     */
    suspend fun save(result: LookupResult): Boolean = database.withTransaction {
        val existingRow = dao.card(result.id)
        if (existingRow != null) {
            val existing = existingRow.toCard()
            if (existing.result.explanation.analysisVersion >= result.explanation.analysisVersion) return@withTransaction false
            dao.update(
                existingRow.copy(resultJson = lexiJson.encodeToString(result)),
            )
            return@withTransaction true
        }
        val now = System.currentTimeMillis()
        dao.add(SavedCard(result, now, ReviewState(now)).toRow())
        false
    }

    /**
     * Returns null and writes nothing if the card is gone or archived, if its schedule differs
     * from the caller's copy, if it is not yet due, or if the daily limit blocks it.
     */
    suspend fun rate(card: SavedCard, rating: Rating, dailyLimit: Int, sameSession: Boolean): SavedCard? = database.withTransaction {
        val existing = dao.card(card.id)?.toCard() ?: return@withTransaction null
        val now = System.currentTimeMillis()
        val today = reviewDay(now)
        // A card already reviewed today may be rated again in the same session even if it is not
        // due yet.
        val sameDayEdit = sameSession && today.includes(existing.schedule.lastReviewAt)
        if (existing.archived || existing.schedule != card.schedule || (existing.schedule.dueAt > now && !sameDayEdit)) {
            return@withTransaction null
        }
        // The limit is checked only for a card's first review of the day. It counts the distinct
        // word keys reviewed today: with dailyLimit 20 and 20 keys already used, only a card whose
        // key is among them can be rated. With dailyLimit 0, only such cards can be rated.
        if (!today.includes(existing.schedule.lastReviewAt)) {
            val introduced = dao.reviewedResults(today.start, today.end)
                .mapTo(LinkedHashSet()) { lexiJson.decodeFromString<LookupResult>(it).reviewWordKey }
            if (introduced.size >= dailyLimit && existing.result.reviewWordKey !in introduced) return@withTransaction null
        }
        val updated = existing.copy(
            schedule = ReviewScheduler.rate(existing.schedule, rating, now),
            firstReviewAt = if (existing.schedule.phase == ReviewPhase.NEW) now else existing.firstReviewAt,
            lastCompletedAt = if (rating == Rating.GOOD) now else existing.lastCompletedAt,
        )
        dao.update(updated.toRow())
        updated
    }

    suspend fun setArchived(ids: List<String>, archived: Boolean): Int =
        database.withTransaction { dao.setArchived(ids, archived) }

    suspend fun deleteCards(ids: List<String>): Int =
        database.withTransaction { dao.deleteCards(ids) }

    /**
     * Size is checked before the file is opened, so an oversized library leaves the target
     * untouched. Mode "wt" truncates any older content.
     */
    suspend fun export(uri: Uri): Int = withContext(Dispatchers.IO) {
        val cards = dao.allCards().map(CardRow::toCard)
        val bytes = lexiJson.encodeToString(Backup(version = BackupVersion, cards = cards)).toByteArray()
        // 20 MiB
        if (bytes.size > BackupLimit) throw LookupFailure(
            message = "词库超过当前版本可导出的大小。",
            english = "The library is too large to export.",
        )
        (resolver.openOutputStream(uri, "wt") ?: throw IOException("Could not open backup file"))
            .use { it.write(bytes) }
        cards.size
    }

    /**
     * No size limit applies here, unlike the JSON export.
     */
    suspend fun exportPdf(uri: Uri): Int = withContext(Dispatchers.IO) {
        val cards = dao.allCards().map(CardRow::toCard)
        (resolver.openOutputStream(uri, "wt") ?: throw IOException("Could not open PDF"))
            .use { output -> writeVocabularyPdf(output, cards) }
        cards.size
    }

    suspend fun restore(uri: Uri): Int = withContext(Dispatchers.IO) {
        val text = resolver.openInputStream(uri)
            ?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // 20 MiB
                        if (output.size() + read > BackupLimit) throw LookupFailure(
                            message = "备份文件过大。",
                            english = "The backup file is too large.",
                        )
                        output.write(buffer, 0, read)
                    }
                }.toString(Charsets.UTF_8.name())
            }
            ?: throw IOException("Could not read backup file")
        val backup = try {
            lexiJson.decodeFromString<Backup>(text)
        } catch (_: SerializationException) {
            throw LookupFailure(
                message = "无法读取备份，请选择 Lexi 导出的 JSON。",
                english = "Choose a valid JSON backup exported from Lexi.",
            )
        }
        // Only the exact current version is accepted; there is no conversion from other versions.
        if (backup.version != BackupVersion) {
            throw LookupFailure(
                message = "此备份版本暂不支持。",
                english = "This backup version is unsupported.",
            )
        }
        // Every card is validated before anything is written, so an invalid card means nothing is
        // imported.
        if (backup.cards.any { !it.isValid() }) {
            throw LookupFailure(
                message = "备份含有无效卡片，未导入。",
                english = "The backup contains invalid cards. No cards were imported.",
            )
        }
        // The insert runs in a transaction, and the result is the number of cards in the backup.
        database.withTransaction {
            backup.cards.forEach { dao.add(it.toRow()) }
            backup.cards.size
        }
    }

}

private const val BackupVersion = 1
private const val BackupLimit = 20 * 1024 * 1024

/**
 * Checks a card from a backup. savedAt of 0 is rejected. The input must already be in normalized
 * form, and the language group must agree with the subtype.
 */
private fun SavedCard.isValid(): Boolean {
    // Timestamps must fall before the year 10000 (epoch millis).
    return savedAt in 1 until 253_402_300_800_000 &&
        result.input == result.input.normalized() &&
        result.input.isValid() &&
        result.langGroup == result.subType.language &&
        result.explanation.isValid() &&
        schedule.isValid() &&
        listOfNotNull(firstReviewAt, lastCompletedAt).all { reviewedAt ->
            val lastReviewAt = schedule.lastReviewAt
            // Example: with lastReviewAt 1000, a firstReviewAt of 1000 passes and 1001 fails.
            // Either timestamp without a lastReviewAt fails.
            lastReviewAt != null && reviewedAt in 1..lastReviewAt
        }
}

/**
 * Arguments are positional, so their order must match CardRow's constructor. The phase is stored
 * by enum name.
 */
internal fun SavedCard.toRow() = CardRow(
    id,
    lexiJson.encodeToString(LookupResult.serializer(), result),
    savedAt,
    schedule.dueAt,
    schedule.lastReviewAt,
    schedule.stability,
    schedule.difficulty,
    schedule.reviews,
    schedule.lapses,
    schedule.phase.name,
    archived,
    firstReviewAt,
    lastCompletedAt,
)

/**
 * ReviewPhase.valueOf throws for a stored name that no longer matches an enum constant, so
 * renaming a phase breaks reading existing rows.
 */
internal fun CardRow.toCard() = SavedCard(
    lexiJson.decodeFromString(LookupResult.serializer(), resultJson),
    savedAt,
    ReviewState(dueAt, lastReviewAt, stability, difficulty, reviews, lapses, ReviewPhase.valueOf(phase)),
    archived,
    firstReviewAt,
    lastCompletedAt,
)
