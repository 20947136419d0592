@file:JvmName("ReviewSchedulerKt")

package io.github.brasarix.lexi

import java.time.Instant
import java.time.ZoneId

// Due cards only; each review-word key not yet in [alreadyReviewed] uses up one unit of [remaining],
// and cards whose key is new once the budget is spent are left out.
internal fun buildReviewQueue(
    cards: List<SavedCard>,
    remaining: Int,
    now: Long,
    alreadyReviewed: Set<String>,
): List<SavedCard> {
    var allowedNew = remaining
    val newKeys = alreadyReviewed.toMutableSet()
    // 排序：NEW 卡排在最后，其余依次按 dueAt、stability、savedAt、id。
    return cards.filter { it.schedule.dueAt <= now }
        .sortedWith(
            compareBy<SavedCard> { it.schedule.phase == ReviewPhase.NEW }
                .thenBy { it.schedule.dueAt }
                .thenBy { it.schedule.stability }
                .thenBy { it.savedAt }
                .thenBy { it.id },
        )
        .mapNotNull { card ->
            val key = card.result.reviewWordKey
            // A key already seen costs nothing, so several cards for one word use one unit.
            when {
                key in newKeys -> card
                allowedNew <= 0 -> null
                else -> card.also {
                    allowedNew -= 1
                    newKeys.add(key)
                }
            }
        }
}

/** Cards for the same word share one key, so they use one unit of the daily limit together. */
internal val LookupResult.reviewWordKey: String
    get() = if (langGroup == LibraryLanguage.ZH) chineseHeadword.trim() else explanation.answerEn.searchKey()

/** The calendar day containing [now], as a [startAt, endAt) window in [zone]. */
internal fun reviewDay(now: Long, zone: ZoneId = ZoneId.systemDefault()): ReviewDay {
    // Using the next day's start instead of adding 24 hours keeps 23- or 25-hour daylight-saving
    // days exact.
    val date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return ReviewDay(
        start = date.atStartOfDay(zone).toInstant().toEpochMilli(),
        end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
    )
}
