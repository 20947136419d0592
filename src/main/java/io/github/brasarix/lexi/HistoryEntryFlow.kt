package io.github.brasarix.lexi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerializationException

/** Best-effort meaning preview from a stored payload; null if it's not a valid result or the meaning is blank. */
private fun lookupMeaning(raw: String): String? = try {
    // A blank meaning counts as none, so the next payload in order is tried.
    lexiJson.decodeFromString<LookupResult>(raw).explanation.meaningZh.ifBlank { null }
} catch (e: SerializationException) {
    // A payload that fails to decode gives no preview instead of failing the whole mapped list.
    null
}

/** Maps DAO history rows to entries previewing the first decodable, non-blank meaning of their stored payloads. */
fun Flow<List<HistoryLookupRow>>.toHistoryEntries(): Flow<List<HistoryEntry>> = map { rows ->
    rows.map { (item, cachedResult, savedResult) ->
        // Falls back to an empty preview when neither payload yields a meaning.
        val meaning = sequenceOf(cachedResult, savedResult)
            .filterNotNull()
            .firstNotNullOfOrNull(::lookupMeaning)
            ?: ""
        HistoryEntry(row = item, meaning = meaning)
    }
}
