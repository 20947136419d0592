/*
 * Renders a model id as plain row text, the label on each picker button.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ModelPickerButtonLabel(
    private val id: String,
) {
    @Composable
    fun RowScope.Label() {
        Text(id)
    }
}
