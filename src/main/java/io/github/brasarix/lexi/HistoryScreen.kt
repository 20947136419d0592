/*
 * Renders lookup history as a compact recent-lookups card and as a full page with search,
 * tap-to-open and a management mode for selecting and deleting entries. It also holds shared
 * helpers for collapsible date-grouped lists, a search field and date formatting. On the page, the
 * history list passed in is filtered by the search text, then grouped by local day for management
 * mode, or shown flat otherwise. Nothing here deletes data: after a confirmation dialog, the page
 * only reports the chosen ids through onDelete, or reports onClear, and the caller acts on them.
 * Selection and dialog flags live in saveable state keyed on the managing flag, so they reset
 * whenever the mode changes.
 */
package io.github.brasarix.lexi

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Buckets a timestamp by the device's current default time zone, so the same millis can land on a
 * different day if the zone changes. For example, an entry viewed at 23:30 UTC falls on the next
 * day in a UTC+2 zone.
 */
fun localDay(time: Long): LocalDate =
    Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()

@Composable
fun RecentLookups(
    history: List<HistoryEntry>,
    expanded: Boolean,
    onExpand: (Boolean) -> Unit,
    onOpen: (LookupInput) -> Unit,
    showHistory: () -> Unit
) {
    val recentTitle = tr("最近查询", "Recent lookups")
    FoldingCard(
        recentTitle,
        tr("${history.size} 条", "${history.size}"),
        expanded = expanded,
        onToggle = onExpand
    ) {
        // The empty message and the list are exclusive, but the show-more button below is drawn in
        // both cases.
        if (history.isEmpty()) Text(tr("暂无查询记录", "No recent lookups"), style = MaterialTheme.typography.bodySmall)
        if (history.isNotEmpty()) {
            // With weight fill = false, the list takes only the height it needs, capped at the
            // weighted share of the space. Beyond that cap, verticalScroll lets it scroll instead
            // of pushing the button out.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only the first 12 entries in list order are shown, while the summary above
                // counts the whole history.
                history.take(12).forEach { entry ->
                    Surface(onClick = { onOpen(entry.row.input) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                        HistoryEntryText(entry, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), titleLines = 1)
                    }
                }
            }
        }
        FilledTonalButton(onClick = showHistory, modifier = Modifier.fillMaxWidth(), content = HistoryScreenLabels.showMore)
    }
}

@Composable
fun HistoryPage(
    modifier: Modifier,
    history: List<HistoryEntry>,
    working: Boolean,
    managing: Boolean,
    onManage: (Boolean) -> Unit,
    onBack: () -> Unit,
    onOpen: (LookupInput) -> Unit,
    onDelete: (List<String>) -> Unit,
    onClear: () -> Unit
) {
    // Not keyed on managing, so the search text survives switching between normal and management
    // mode.
    var query by rememberSaveable { mutableStateOf("") }
    // The selection is always replaced by a new list and never changed in place, because
    // mutableStateOf only notices a new value; an in-place add would not recompose.
    var selected by rememberSaveable(managing) { mutableStateOf(ArrayList<String>()) }
    var confirming by rememberSaveable(managing) { mutableStateOf(false) }
    var clearingAll by rememberSaveable(managing) { mutableStateOf(false) }
    val dates = rememberDateAccordion()
    // Rebuilt only when the selected reference changes, giving quick membership checks for each
    // row's checkbox.
    val selectedIds = remember(selected) { selected.toSet() }
    // The query is trimmed, and an empty query keeps every entry because contains("") is true.
    // Matching is case-insensitive over the row text, its context and the meaning, using
    // HistoryEntry's destructured components.
    val filtered = remember(query, history) {
        val q = query.trim()
        history.filter { (row, meaning) -> row.text.contains(q, ignoreCase = true) || row.context.contains(q, ignoreCase = true) || meaning.contains(q, ignoreCase = true) }
    }
    // groupBy keeps the order in which days first appear and the order of entries within each day,
    // so groups follow the filtered list's order.
    val grouped = remember(filtered) { filtered.groupBy { localDay(it.row.viewedAt) } }
    // Each mode keeps its own list state, so each keeps its own scroll position across the slide
    // between them.
    val normalList = rememberLazyListState()
    val manageList = rememberLazyListState()
    val direction = LocalLayoutDirection.current
    // During the transition both old and new content may be composed together, so the content
    // reads isManaging rather than managing.
    AnimatedContent(
        targetState = managing,
        modifier = modifier.fillMaxHeight().clipToBounds(),
        transitionSpec = { screenSlide(targetState, direction) },
        label = "History management"
    ) { isManaging ->
        val rows = if (isManaging) manageList else normalList
        Column(modifier = Modifier.fillMaxHeight()) {
            Column(Modifier.padding(horizontal = 18.dp).padding(top = 8.dp, bottom = 10.dp)) {
                TextButton(onClick = onBack) {
                    Text(if (isManaging) tr("← 返回历史记录", "← Back to history") else tr("← 返回查词", "← Back to lookup"))
                }
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        PageTitle(tr("历史记录", "Lookup history"))
                    }
                    // Always enabled while managing so the user can leave the mode; otherwise
                    // enabled only when there is history to manage.
                    OutlinedButton(onClick = { onManage(!managing) }, enabled = managing || history.isNotEmpty()) {
                        Text(if (isManaging) tr("完成", "Done") else tr("管理", "Manage"))
                    }
                }
                SearchField(query, { query = it }, tr("搜索历史记录", "Search history"), clearable = true)
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = rows,
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 15.dp)
            ) {
                // The message tells "no history at all" apart from "nothing matches the search".
                if (filtered.isEmpty()) item {
                    Text(
                        if (history.isEmpty()) tr("暂无查询记录", "No lookup history") else tr("没有匹配的记录", "No matching lookups"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // A row renderer shared by both layouts: in management mode the whole row toggles
                // selection, otherwise a tap opens the entry.
                val row: @Composable (HistoryEntry) -> Unit = { entry ->
                    val id = entry.row.id
                    val checked = id in selectedIds
                    val actionModifier = if (isManaging) {
                        Modifier.toggleable(value = checked, enabled = !working, role = Role.Checkbox) {
                            // Adds or removes the id and copies the result into a new list. For
                            // example, with a and b selected, tapping b leaves just a.
                            selected = ArrayList(if (checked) selectedIds - id else selectedIds + id)
                        }
                    } else {
                        Modifier.clickable { onOpen(entry.row.input) }
                    }
                    FrostedCard(Modifier.fillMaxWidth(), radius = 18) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .then(actionModifier)
                                .padding(horizontal = 14.dp, vertical = 9.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onCheckedChange is null, so the checkbox only shows state while the
                            // toggleable row handles taps and accessibility, avoiding a second
                            // click target.
                            if (isManaging) Checkbox(checked = checked, onCheckedChange = null, enabled = !working)
                            HistoryEntryText(entry, Modifier.weight(1f))
                        }
                    }
                }
                // Item keys come from row ids, so ids must be unique within the filtered list,
                // because LazyColumn rejects duplicate keys.
                if (isManaging) {
                    grouped.forEach { (date, entries) ->
                        dateGroup(date, entries, dates, 8.dp, { it.row.id }, row)
                    }
                } else {
                    items(filtered, key = { it.row.id }) { entry ->
                        Box(Modifier.padding(bottom = 8.dp)) { row(entry) }
                    }
                }
            }
            if (isManaging) {
                FrostedCard(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp), radius = 24) {
                    Row(
                        Modifier.fillMaxWidth().padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Clear all depends on the whole history, not the search results, and
                        // clears everything through onClear.
                        TextButton(onClick = { clearingAll = true }, enabled = history.isNotEmpty() && !working, content = HistoryScreenLabels.clearAll)
                        FilledTonalButton(onClick = { confirming = true }, enabled = selectedIds.isNotEmpty() && !working) { Text(tr("删除所选 (${selectedIds.size})", "Delete selected (${selectedIds.size})")) }
                    }
                }
            }
        }
    }
    // The dialog sits outside AnimatedContent so it is not duplicated during a slide. If both
    // flags are set, clear-all wording and action win.
    if (clearingAll || confirming) {
        AlertDialog(
            onDismissRequest = { clearingAll = false; confirming = false },
            title = { Text(if (clearingAll) tr("清空查询历史？", "Clear lookup history?") else tr("删除选中的 ${selectedIds.size} 条记录？", "Delete ${selectedIds.size} selected records?")) },
            confirmButton = {
                TextButton(onClick = {
                    if (clearingAll) onClear() else onDelete(selected)
                    clearingAll = false
                    confirming = false
                    selected = ArrayList()
                }, enabled = !working) {
                    Text(if (clearingAll) tr("清空", "Clear") else tr("删除", "Delete"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { clearingAll = false; confirming = false }, content = HistoryScreenLabels.cancel) }
        )
    }
}

/**
 * The title wraps to titleLines lines, while the meaning takes one line and is omitted when blank.
 */
@Composable
private fun HistoryEntryText(entry: HistoryEntry, modifier: Modifier, titleLines: Int = 2) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(entry.row.text, maxLines = titleLines, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        if (entry.meaning.isNotBlank()) Text(entry.meaning, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun rememberDateAccordion(): DateAccordion {
    // The list is saveable so it survives configuration changes. The DateAccordion built from it
    // is remembered without keys, so it is reused for the life of this call site.
    val snapshot = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val scope = rememberCoroutineScope()
    return remember { DateAccordion(snapshot, scope) }
}

/**
 * Emits one heading item keyed "date-" plus the ISO day. Entry rows are emitted only when
 * accordion.hasRows(day) is true, keyed by the caller's key function.
 */
fun <T> LazyListScope.dateGroup(
    day: LocalDate,
    entries: List<T>,
    accordion: DateAccordion,
    gap: Dp,
    key: (T) -> String,
    row: @Composable (T) -> Unit
) {
    item(key = "date-$day") {
        Box(Modifier.padding(bottom = gap)) {
            DateGroupHeading(day, entries.size, accordion.isExpanded(day)) { accordion.toggle(day) }
        }
    }
    // hasRows and isExpanded are checked separately, so rows can be present in the list yet laid
    // out at zero height.
    if (accordion.hasRows(day)) {
        items(entries, key = key) { entry ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .clipToBounds()
                    .layout { measurable, constraints ->
                        // Rows of a collapsed day measure to zero height.
                        val placeable = measurable.measure(constraints)
                        // The child is still measured and placed at full size. clipToBounds sits
                        // outside this layout, so it clips to the reported zero height, and the
                        // bottom-gap padding inside collapses with it.
                        val height = if (accordion.isExpanded(day)) placeable.height else 0
                        layout(placeable.width, height) { placeable.place(0, 0) }
                    }
                    .padding(bottom = gap)
            ) { row(entry) }
        }
    }
}

/**
 * Without onToggle, the heading is static, with no click action and no chevron.
 */
@Composable
fun DateGroupHeading(
    day: LocalDate,
    count: Int,
    expanded: Boolean = true,
    onToggle: (() -> Unit)? = null
) {
    // Only toggleable headings get a click action. Its label names what the tap will do,
    // "Collapse" when expanded.
    val accordionActions = if (onToggle == null) {
        Modifier
    } else {
        val actionLabel = if (expanded) tr("收起", "Collapse") else tr("展开", "Expand")
        Modifier.clickable(onClickLabel = actionLabel, role = Role.Button, onClick = onToggle)
    }
    // The order matters: background comes before the click, so the ripple draws over it, and
    // padding comes after, so the padded area is clickable. heightIn keeps at least a 44 dp touch
    // target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .semantics { heading() }
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .then(accordionActions)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // $day uses LocalDate's ISO form in both languages, followed by the entry count.
        Text("$day ($count)", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        if (onToggle != null) Chevron(expanded)
    }
}

/**
 * Stateless: the caller owns value, and the clear icon appears only when clearable and the text is
 * non-empty. It clears by sending "" through onChange.
 */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, label: String, clearable: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = .7f), RoundedCornerShape(50)),
        placeholder = { Text(label) },
        trailingIcon = if (clearable && value.isNotEmpty()) { {
            // Read here because the Canvas draw lambda and the semantics lambda below are not
            // composable and cannot read the theme.
            val tint = MaterialTheme.colorScheme.onSurfaceVariant
            val clearDescription = tr("清空搜索", "Clear search")
            IconButton(onClick = { onChange("") }, modifier = Modifier.semantics { contentDescription = clearDescription }) {
                Canvas(Modifier.size(12.dp)) {
                    // Two diagonals across the 12 dp square draw the clear icon's cross.
                    drawLine(tint, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = 1.5.dp.toPx())
                    drawLine(tint, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = 1.5.dp.toPx())
                }
            }
        } } else null,
        singleLine = true,
        shape = RoundedCornerShape(50),
        colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant)
    )
}

@Composable
fun formatDate(time: Long): String {
    // English uses an abbreviated month name in the English locale, otherwise the Chinese pattern.
    // Both use a 24-hour clock in the device's default time zone.
    val english = LocalAppearance.current.english
    return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofPattern(
            if (english) "MMM d, yyyy · HH:mm" else "yyyy年M月d日 HH:mm",
            if (english) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        )
    )
}
