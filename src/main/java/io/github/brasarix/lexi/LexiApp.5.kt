package io.github.brasarix.lexi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.Pair

@Composable
private fun LookupWordmark(
    modifier: Modifier = Modifier,
) {
    // The heading semantics let accessibility services treat the wordmark as a heading.
    Text(
        text = "Lexi",
        style = MaterialTheme.typography.displayLarge.copy(
            brush = Brush.horizontalGradient(
                listOf(
                    MaterialTheme.colorScheme.onPrimaryContainer,
                    Color(0xFF217C83),
                    Color(0xFF2C64CF),
                ),
            ),
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-3).sp,
        ),
        modifier = modifier.semantics(mergeDescendants = false) { heading() },
    )
}

@Composable
fun SelectionWindow(
    model: LexiModel,
    selected: String,
    onClose: () -> Unit,
    onOpenApp: () -> Unit,
) {
    // The selected text seeds this only once, and later changes to selected do not replace saved
    // input.
    var inputText by rememberSaveable { mutableStateOf(selected) }
    var inputContext by rememberSaveable { mutableStateOf("") }
    // This is a counter rather than a flag so that every pronounce tap hands LookupScreen a new
    // value, even on repeated taps.
    var pronunciationRequest by rememberSaveable { mutableIntStateOf(0) }
    var pronunciationActive by rememberSaveable { mutableStateOf(false) }
    var selectionSearchCount by rememberSaveable { mutableIntStateOf(0) }
    // This uses plain remember, so focus resets to false after recreation, unlike the saveable
    // fields above.
    var selectionFocused by remember { mutableStateOf(false) }
    val layoutDirection = LocalLayoutDirection.current
    val lookup by model.lookup.collectAsStateWithLifecycle()
    val cards by model.cards.collectAsStateWithLifecycle()
    val working by model.working.collectAsStateWithLifecycle()
    val transientNotice by model.notice.collectAsStateWithLifecycle()
    // This history uses remember only, so it is lost on recreation while the saveable input fields
    // survive.
    val selectionHistory = remember {
        mutableStateListOf<Pair<LookupInput, LookupState>>()
    }

    // Puts a saved input and lookup result back on screen and triggers a new search pass.
    fun restoreLookup(entry: Pair<LookupInput, LookupState>) {
        val (savedInput, savedState) = entry
        inputText = savedInput.text
        inputContext = savedInput.context
        // A restored Idle result leaves pronunciation off, and any other state turns it on.
        pronunciationActive = savedState != LookupState.Idle
        selectionFocused = true
        // Bumping the counter changes searchRequest, so a restore starts a new search even when
        // the text matches what is already shown.
        selectionSearchCount += 1
        model.restoreLookup(savedState)
    }

    // Enabled only while history has entries, so with it empty the back press goes to the default
    // handler instead. Each press pops the newest entry and restores it.
    BackHandler(enabled = selectionHistory.isNotEmpty()) {
        selectionHistory.removeLastOrNull()?.let { entry ->
            restoreLookup(entry)
        }
    }

    // Height is capped at 78% of screen height; an 800dp screen allows at most 624dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.78f),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.background,
    ) {
        SearchDirectionProvider(layoutDirection) {
            // Editing the text or context clears pronunciationActive. The menu, tab and settings
            // requests stay at 0 here, so they never change.
            LookupScreen(
                model = model,
                cards = cards,
                lookup = lookup,
                working = working,
                transientNotice = transientNotice,
                inputText = inputText,
                inputContext = inputContext,
                pronunciationRequested = pronunciationRequest,
                pronunciationActive = pronunciationActive,
                menuActionRequest = 0,
                globalTabRequest = 0,
                settingsRequest = 0,
                onInputTextChange = {
                    inputText = it
                    pronunciationActive = false
                },
                onInputContextChange = {
                    inputContext = it
                    pronunciationActive = false
                },
                compact = true,
                onReluctantKeyboardOpen = onOpenApp,
                searchRequest = selectionSearchCount,
                detailManuallyCollapsed = false,
                onDetailNavigationChange = {},
                activeHistory = selectionHistory,
                onRestoreHistory = ::restoreLookup,
                onOpenSettings = onOpenApp,
                onCloseSettings = {},
                onApiSettingsDirtyChange = {},
                onFocusedChange = { selectionFocused = it },
                onRequestApp = onOpenApp,
                onPronounce = {
                    pronunciationActive = true
                    pronunciationRequest += 1
                },
                onClose = onClose,
            )
        }
    }
}
