package io.github.brasarix.lexi

/** Sets the archive state of cards by id, returning the number updated. */
internal suspend fun LexiRepository.setArchived(ids: List<String>, archived: Boolean): Int =
    ids.chunked(900).sumOf { dao.setArchived(it, archived) }
