/*
 * Draws one full-width text button per list index; tapping it passes that index's model string to
 * onSelect.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ModelPickerItemContent(
    private val items: List<String>,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val model = items[index]
        // The click handler is remembered per onSelect and model pair, so it is rebuilt only when
        // either changes.
        TextButton(
            onClick = remember(onSelect, model) { ModelPickerOnClick(onSelect, model) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            with(ModelPickerButtonLabel(model)) { Label() }
        }
    }
}
