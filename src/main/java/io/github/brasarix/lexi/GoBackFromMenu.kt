/*
 * Packages back navigation as a callback object with no arguments. The constructor keeps
 * references to the screen's Compose state holders, the appearance, the model and the lookup
 * scroll state. Every invocation hands all of them unchanged to goBack. Nothing is read or changed
 * in this class itself, so any effect of going back comes from goBack.
 */
package io.github.brasarix.lexi

/**
 * The holders themselves are stored, not their values, so goBack sees whatever each state contains
 * at the moment of the call rather than at construction. lookup and spelling are read-only State,
 * and the three Int counters are MutableIntState.
 */
internal class GoBackFromMenu(
    private val backStack: androidx.compose.runtime.snapshots.SnapshotStateList<AppLocation>,
    private val page: androidx.compose.runtime.MutableState<Page>,
    private val managingLibrary: androidx.compose.runtime.MutableState<Boolean>,
    private val historyOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val managingHistory: androidx.compose.runtime.MutableState<Boolean>,
    private val navigationForward: androidx.compose.runtime.MutableState<Boolean>,
    private val composerAtTop: androidx.compose.runtime.MutableState<Boolean>,
    private val recentExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val appearance: Appearance,
    private val model: LexiModel,
    private val lookupScroll: androidx.compose.foundation.ScrollState,
    private val openAi: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val context: androidx.compose.runtime.MutableState<String>,
    private val lookup: androidx.compose.runtime.State<LookupState>,
    private val resultOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val checkSpelling: androidx.compose.runtime.MutableState<Boolean>,
    private val spelling: androidx.compose.runtime.State<SearchSpelling?>,
    private val scrollStart: androidx.compose.runtime.MutableIntState,
    private val lookupVisit: androidx.compose.runtime.MutableIntState,
    private val contextVersion: androidx.compose.runtime.MutableIntState,
    private val confirmExit: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The named arguments match goBack's parameters one for one. Renaming, adding or removing
        // a parameter there needs the same change here and in GoBackFromPage, which forwards an
        // identical list.
        goBack(
            backStack = backStack,
            page = page,
            managingLibrary = managingLibrary,
            historyOpen = historyOpen,
            managingHistory = managingHistory,
            navigationForward = navigationForward,
            composerAtTop = composerAtTop,
            recentExpanded = recentExpanded,
            appearance = appearance,
            model = model,
            lookupScroll = lookupScroll,
            openAi = openAi,
            query = query,
            context = context,
            lookup = lookup,
            resultOpen = resultOpen,
            checkSpelling = checkSpelling,
            spelling = spelling,
            scrollStart = scrollStart,
            lookupVisit = lookupVisit,
            contextVersion = contextVersion,
            confirmExit = confirmExit
        )
    }
}
