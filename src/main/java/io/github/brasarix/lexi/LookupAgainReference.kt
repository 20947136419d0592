/*
 * Wraps lookupAgain as a function of one LookupInput, so a caller passes a single value instead of
 * eighteen captured objects. The state holders are kept as references, not read values, so
 * lookupAgain reads and can change the current screen state at call time.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// Carries the screen state that lookupAgain works on.
internal class LookupAgainReference(
    private val backStack: SnapshotStateList<AppLocation>,
    private val lookupScroll: ScrollState,
    private val page: MutableState<Page>,
    private val historyOpen: MutableState<Boolean>,
    private val openAi: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val context: MutableState<String>,
    private val lookup: State<LookupState>,
    private val resultOpen: MutableState<Boolean>,
    private val checkSpelling: MutableState<Boolean>,
    private val spelling: State<SearchSpelling?>,
    private val appearance: Appearance,
    private val model: LexiModel,
    private val navigationForward: MutableState<Boolean>,
    private val composerAtTop: MutableState<Boolean>,
    private val recentExpanded: MutableState<Boolean>,
    private val scrollStart: MutableIntState,
    private val lookupVisit: MutableIntState
) : (LookupInput) -> Unit {
    /**
     * Every call reuses the same captured objects, so repeated invocations act on one shared set
     * of screen state and only input differs.
     */
    override fun invoke(input: LookupInput) {
        // Arguments are positional, with input last. Several parameters share the type
        // MutableState<Boolean>, so a reordering that is not mirrored in lookupAgain would still
        // compile.
        lookupAgain(backStack, lookupScroll, page, historyOpen,
            openAi, query, context, lookup, resultOpen,
            checkSpelling, spelling, appearance, model, navigationForward,
            composerAtTop, recentExpanded, scrollStart, lookupVisit, input)
    }
}
