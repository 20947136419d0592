package io.github.brasarix.lexi

/** Restores backup cards (rows the DAO declines to insert are skipped) and returns how many were added. */
internal suspend fun LexiRepository.restore(backup: Backup): Int {
    var added = 0
    for (card in backup.cards) {
        // A -1L result means the DAO declined the row, so it isn't counted.
        if (dao.add(card.toRow()) != -1L) added++
    }
    return added
}
