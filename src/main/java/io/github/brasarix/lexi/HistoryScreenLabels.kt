/*
 * Holds fixed button labels as RowScope composable lambdas, each a Text built from a Chinese and
 * an English string given to tr.
 */
package io.github.brasarix.lexi

import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HistoryScreenLabels {
    internal val showMore: @Composable RowScope.() -> Unit = {
        Text(tr("显示更多  →", "Show more  →"))
    }

    /**
     * Uses the theme's error color, unlike the other two labels.
     */
    internal val clearAll: @Composable RowScope.() -> Unit = {
        Text(tr("清空全部", "Clear all"), color = MaterialTheme.colorScheme.error)
    }

    internal val cancel: @Composable RowScope.() -> Unit = {
        Text(tr("取消", "Cancel"))
    }
}
