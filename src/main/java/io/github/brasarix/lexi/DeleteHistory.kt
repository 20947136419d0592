package io.github.brasarix.lexi

/** Deletes lookup-history entries by id. */
internal suspend fun LexiRepository.deleteHistory(ids: List<String>) =
    ids.chunked(900).forEach { dao.deleteHistory(it) }
