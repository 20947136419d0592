/*
 * Immutable navigation snapshot; resultOpen defaults to open once lookup has left Idle.
 */
package io.github.brasarix.lexi

data class AppLocation(
    val page: Page,
    val historyOpen: Boolean,
    val openAi: Boolean,
    val query: String,
    val context: String,
    val lookup: LookupState,
    val scroll: Int,
    val resultOpen: Boolean = lookup != LookupState.Idle,
    val checkSpelling: Boolean = false,
    val spelling: SearchSpelling? = null,
) {
    fun showsLookup(input: LookupInput) =
        page == Page.LOOKUP && !historyOpen && resultOpen && lookup.readyFor(input)
}

/**
 * Non-Ready states, including Idle, give false; Ready matches only when its result's input equals
 * this one.
 */
internal fun LookupState.readyFor(input: LookupInput): Boolean =
    (this as? LookupState.Ready)?.result?.input == input
