/*
 * Wraps lookupAgain as a callback that receives a LookupInput. The constructor captures state
 * holders, the lookup scroll state, the appearance and the model. Each invocation passes them,
 * together with the given input, to lookupAgain. No state is read or changed in this class itself.
 */
package io.github.brasarix.lexi

/**
 * Takes a narrower set of holders than the back-navigation callbacks: it has no library or history
 * management flags, no context version and no exit confirmation.
 */
private class LookupAgainAction(
    private val backStack: androidx.compose.runtime.snapshots.SnapshotStateList<AppLocation>,
    private val lookupScroll: androidx.compose.foundation.ScrollState,
    private val page: androidx.compose.runtime.MutableState<Page>,
    private val historyOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val openAi: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val context: androidx.compose.runtime.MutableState<String>,
    private val lookup: androidx.compose.runtime.State<LookupState>,
    private val resultOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val checkSpelling: androidx.compose.runtime.MutableState<Boolean>,
    private val spelling: androidx.compose.runtime.State<SearchSpelling?>,
    private val appearance: Appearance,
    private val model: LexiModel,
    private val navigationForward: androidx.compose.runtime.MutableState<Boolean>,
    private val composerAtTop: androidx.compose.runtime.MutableState<Boolean>,
    private val recentExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val scrollStart: androidx.compose.runtime.MutableIntState,
    private val lookupVisit: androidx.compose.runtime.MutableIntState
) : (LookupInput) -> Unit {
    override fun invoke(input: LookupInput) {
        // Arguments are named, so their order here need not match the constructor or lookupAgain.
        // The input is the only value that varies between calls; the rest are the same holders
        // every time.
        lookupAgain(
            backStack = backStack,
            lookupScroll = lookupScroll,
            page = page,
            historyOpen = historyOpen,
            openAi = openAi,
            query = query,
            context = context,
            lookup = lookup,
            resultOpen = resultOpen,
            checkSpelling = checkSpelling,
            spelling = spelling,
            appearance = appearance,
            model = model,
            navigationForward = navigationForward,
            composerAtTop = composerAtTop,
            recentExpanded = recentExpanded,
            scrollStart = scrollStart,
            lookupVisit = lookupVisit,
            input = input
        )
    }
}
