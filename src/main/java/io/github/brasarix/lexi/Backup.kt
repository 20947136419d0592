/*
 * Bundles a format version number with the list of saved cards.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin generates this class's serializer.
 */
@Serializable
data class Backup(val version: Int, val cards: List<SavedCard>)
