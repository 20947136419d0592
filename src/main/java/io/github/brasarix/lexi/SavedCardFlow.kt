package io.github.brasarix.lexi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps the saved-card rows from the DAO into domain [SavedCard]s. */
fun Flow<List<CardRow>>.toSavedCards(): Flow<List<SavedCard>> = map { rows ->
    rows.map(CardRow::toCard)
}
