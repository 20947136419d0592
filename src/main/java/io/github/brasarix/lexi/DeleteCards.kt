package io.github.brasarix.lexi

/** Deletes cards by id, in chunks of 900, returning the number deleted. */
internal suspend fun LexiRepository.deleteCards(ids: List<String>): Int =
    ids.chunked(900).sumOf { dao.deleteCards(it) }
