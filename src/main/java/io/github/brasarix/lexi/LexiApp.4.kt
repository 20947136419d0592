package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
private fun LookupHome(
  modifier: Modifier,
  query: String,
  context: String,
  contextVersion: Int,
  history: List<HistoryEntry>,
  atTop: Boolean,
  recentExpanded: Boolean,
  personal: List<SearchSuggestion>,
  suggest: suspend (String, List<SearchSuggestion>) -> List<SearchSuggestion>,
  onMoveToTop: () -> Unit,
  onRecentExpanded: (Boolean) -> Unit,
  onQuery: (String) -> Unit,
  onContext: (String) -> Unit,
  onSearch: (SearchSuggestion) -> Unit,
  onCamera: () -> Unit,
  onRecentLookup: (LookupInput) -> Unit,
  onHistory: () -> Unit,
) {
  val queryFocusRequester = remember { FocusRequester() }
  val contextFocusRequester = remember { FocusRequester() }
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  val keyboardWasOpen = remember { mutableStateOf(false) }
  val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
  // Needs a reported keyboard, a nonzero IME inset and a non-blank query. Any one missing hides
  // the list.
  val showSuggestions = keyboardWasOpen.value && imeBottom > 0 && query.isNotBlank()
  // Keyed on showSuggestions and query, so old results are dropped as soon as the query changes or
  // suggestions hide, before new ones arrive.
  val suggestions = remember(showSuggestions, query) { mutableStateOf(emptyList<SearchSuggestion>()) }
  // A change of query or personal cancels the running suggest call, so a slower earlier result
  // cannot overwrite a newer one.
  LaunchedEffect(showSuggestions, query, personal) {
    if (showSuggestions) {
      suggestions.value = suggest(query, personal)
    }
  }
  // The start value comes from atTop without animating. -1 is the top edge and -0.48 the lower
  // resting spot.
  val searchVerticalBias = remember { Animatable(if (atTop) -1f else -0.48f) }
  val pendingKeyboardTarget = remember { mutableStateOf<FocusRequester?>(null) }
  val pendingFocusRequester = pendingKeyboardTarget.value
  // Keyed on the pending target as well as atTop, so a focus request made while already at the top
  // still reruns this effect. While atTop is false, the target stays pending until the move to the
  // top happens.
  LaunchedEffect(atTop, pendingFocusRequester) {
    val bias = if (atTop) -1f else -0.48f
    val alreadyAtTarget = searchVerticalBias.value == bias
    if (!alreadyAtTarget) {
      searchVerticalBias.animateTo(bias, tween(280, easing = FastOutSlowInEasing))
    }
    if (atTop) {
      pendingKeyboardTarget.value?.let {
        // Without a motion to wait for, give the context field a short pause before focusing it.
        if (alreadyAtTarget && it == contextFocusRequester) {
          delay(100)
        }
        // Waits one frame so the field is laid out at its new position before it takes focus.
        withFrameNanos {}
        // The keyboard is shown only when focus was actually granted.
        if (it.requestFocus()) {
          keyboardController?.show()
        }
        // Cleared after one attempt so a later rerun of this effect does not focus the field
        // again.
        pendingKeyboardTarget.value = null
      }
    }
  }
  Box(
    modifier = modifier
      .fillMaxHeight()
      .imePadding()
      .padding(horizontal = 18.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    Column(
      modifier = Modifier
        .widthIn(max = 480.dp)
        .fillMaxWidth()
        .align(BiasAlignment(0f, searchVerticalBias.value))
        .padding(top = 12.dp, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      AnimatedVisibility(
        visible = !atTop,
        enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
          LexiLogo(Modifier.size(34.dp))
          Text(
            "Lexi",
            color = OnSurfaceWhite,
            fontSize = MaterialTheme.typography.headlineSmall.fontSize,
            fontWeight = FontWeight.Black,
          )
        }
      }
      LookupSearchBar(
        modifier = Modifier.fillMaxWidth(),
        query = query,
        context = context,
        ready = atTop,
        contextVersion = contextVersion,
        queryFocusRequester = queryFocusRequester,
        contextFocusRequester = contextFocusRequester,
        onQuery = onQuery,
        onContext = onContext,
        onQueryFocus = {
          pendingKeyboardTarget.value = queryFocusRequester
          onMoveToTop()
        },
        onContextFocus = {
          pendingKeyboardTarget.value = contextFocusRequester
          onMoveToTop()
        },
        onKeyboardVisibilityChange = { visible ->
          keyboardWasOpen.value = visible
          if (visible && !recentExpanded) {
            // An opened keyboard moves the search to the top unless the recent list is expanded.
            onMoveToTop()
          }
        },
        suggestions = suggestions.value,
        onSubmit = onSearch,
        onCamera = onCamera,
      )
      // Recent lookups give way while suggestions are shown.
      if (!showSuggestions) {
        Box(modifier = Modifier.weight(1f, fill = false).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
          RecentLookups(history, recentExpanded, {
            // Toggling recent lookups drops focus, the keyboard and any pending focus target, so
            // the effect above cannot refocus a field afterwards.
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            pendingKeyboardTarget.value = null
            onRecentExpanded(it)
          }, onRecentLookup, onHistory)
        }
      }
    }
  }
}
