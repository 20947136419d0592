/*
 * Holds fixed labels as composable lambdas, each drawing one Text from a Chinese and an English
 * string given to tr. The receiver type sets where a label can go: RowScope for button content
 * slots, LazyItemScope for a lazy list item, and none for a plain slot.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CardsScreenLabels {
    internal val viewAll: @Composable RowScope.() -> Unit = {
        Text(tr("查看全部", "View all"))
    }

    /**
     * Its receiver is LazyItemScope rather than RowScope, so it goes in a lazy list item block,
     * not in a button.
     */
    internal val noCardsDue: @Composable LazyItemScope.() -> Unit = {
        Text(tr("当前没有待复习卡片", "No cards due"))
    }

    internal val viewDetails: @Composable RowScope.() -> Unit = {
        Text(tr("查看详情", "View details"))
    }

    internal val done: @Composable RowScope.() -> Unit = {
        Text(tr("完成", "Done"))
    }

    internal val manage: @Composable RowScope.() -> Unit = {
        Text(tr("管理", "Manage"))
    }

    internal val addVocabulary: @Composable RowScope.() -> Unit = {
        Text(tr("+ 新增词句", "+ Add vocabulary"))
    }

    internal val pause: @Composable RowScope.() -> Unit = {
        Text(tr("暂停复习", "Pause"))
    }

    internal val resume: @Composable RowScope.() -> Unit = {
        Text(tr("恢复复习", "Resume"))
    }

    internal val delete: @Composable RowScope.() -> Unit = {
        Text(tr("删除", "Delete"))
    }

    /**
     * Shows the same text as delete but in the theme's error color, where delete uses the default
     * color.
     */
    internal val deleteTextButton: @Composable RowScope.() -> Unit = {
        Text(tr("删除", "Delete"), color = MaterialTheme.colorScheme.error)
    }

    internal val cancel: @Composable RowScope.() -> Unit = {
        Text(tr("取消", "Cancel"))
    }

    internal val deleteSelectedPrompt: @Composable () -> Unit = {
        Text(tr("删除选中的卡片？", "Delete selected cards?"))
    }
}
