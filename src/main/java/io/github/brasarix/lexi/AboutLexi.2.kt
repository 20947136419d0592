package io.github.brasarix.lexi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 Button composables.
 */
internal val copyButtonContent: @Composable RowScope.() -> Unit = { Text(tr("复制", "Copy")) }
