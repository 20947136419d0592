/*
 * The states a word lookup passes through: idle, loading, a ready result, a spelling choice, or
 * failure.
 */
package io.github.brasarix.lexi

sealed interface LookupState {
    data object Idle : LookupState
    data object Loading : LookupState
    data class Ready(val result: LookupResult) : LookupState
    data object ChooseSpelling : LookupState
    data class Failed(val message: LocalizedText, val opensSettings: Boolean) : LookupState
}
