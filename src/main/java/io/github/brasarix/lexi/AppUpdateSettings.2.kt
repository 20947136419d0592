package io.github.brasarix.lexi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals build each lambda once, so recompositions reuse one instance.
 */
internal val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = { Text(tr("检查更新", "Check for updates")) }

internal val downloadUpdateButtonContent: @Composable RowScope.() -> Unit = { Text(tr("下载更新", "Download update")) }

internal val laterButtonContent: @Composable RowScope.() -> Unit = { Text(tr("稍后", "Later")) }

internal val installUpdateButtonContent: @Composable RowScope.() -> Unit = { Text(tr("安装更新", "Install update")) }

/**
 * Same label as laterButtonContent, but a distinct lambda object.
 */
internal val laterButtonAltContent: @Composable RowScope.() -> Unit = { Text(tr("稍后", "Later")) }
