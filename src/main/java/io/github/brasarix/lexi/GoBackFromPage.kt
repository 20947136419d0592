/*
 * Wraps back navigation from a page as a callback object with no arguments. It captures the same
 * state holders, appearance, model and scroll state as GoBackFromMenu and forwards every one of
 * them to goBack when invoked. The two classes differ only in name, so both reach exactly the same
 * goBack call.
 */
package io.github.brasarix.lexi

/**
 * Because MutableState and MutableIntState are kept as holders, writes that goBack makes to them
 * are visible to every other reader of those holders. Values assigned to them after this object is
 * built are likewise seen at call time.
 */
internal class GoBackFromPage(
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
        // Each argument is passed by name, so parameter order is irrelevant, but every name must
        // still exist in goBack's signature. Any change there must be mirrored here and in
        // GoBackFromMenu.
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
