/*
 * Shows the app-update section by collecting the AppUpdates state flow and drawing one block per
 * AppUpdateState case. User actions go back only through AppUpdates methods (check, download,
 * dismiss, install), and the screen redraws when the flow emits the next state. The shared button
 * content lambdas and the private UpdateError helper keep labels and error styling the same across
 * the states.
 */
package io.github.brasarix.lexi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Button content slots are kept as top-level values so each state branch passes the same
 * composable label to its button.
 */
internal val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = { Text(tr("检查更新", "Check for updates")) }

internal val downloadUpdateButtonContent: @Composable RowScope.() -> Unit = { Text(tr("下载更新", "Download update")) }

internal val laterButtonContent: @Composable RowScope.() -> Unit = { Text(tr("稍后", "Later")) }

internal val installUpdateButtonContent: @Composable RowScope.() -> Unit = { Text(tr("安装更新", "Install update")) }

/**
 * Renders the GitHub-release update flow: checking, release notes, download progress and install.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppUpdateSettings(updates: AppUpdates) {
    // Collecting with the lifecycle stops the collection while the host is below the started state
    // and resumes it with the latest value.
    val state by updates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Binding the value to a local allows smart casts to Available, Downloading and Ready. A
    // delegated property such as state cannot be smart cast.
    when (val current = state) {
        AppUpdateState.Idle,
        AppUpdateState.UpToDate,
        AppUpdateState.CheckFailed -> {
            // Idle has no branch here, so it shows only the check button, while UpToDate and
            // CheckFailed add a line of text above it.
            when {
                current == AppUpdateState.UpToDate -> Text(tr("已是最新版本。", "Lexi is up to date."))
                current == AppUpdateState.CheckFailed -> UpdateError(
                    tr(
                        "无法检查更新。请确认网络可连接 GitHub 后重试。",
                        "Couldn’t check for updates. Check your connection to GitHub and try again.",
                    ),
                )
            }
            OutlinedButton(onClick = updates::check, content = checkUpdatesButtonContent)
        }
        AppUpdateState.Checking -> {
            Text(tr("正在检查更新…", "Checking for updates…"))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        is AppUpdateState.Available -> {
            SectionTitle(tr("发现新版 ${current.release.tag}", "New version ${current.release.tag}"))
            // Trimming first means notes that are only whitespace count as empty and show no notes
            // box.
            val notes = current.release.notes.trim()
            if (notes.isNotEmpty()) {
                // The height is capped at 180dp and the box scrolls on its own, so long release
                // notes cannot push the action buttons out of view.
                Box(
                    modifier = Modifier
                        .heightIn(max = 180.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The download failure shows as a flag on Available rather than as a separate state,
            // so the release notes and the retry button stay on screen.
            if (current.downloadFailed) {
                UpdateError(
                    tr(
                        "下载失败或安装包校验未通过。可以重试。",
                        "The download or APK verification failed. You can try again.",
                    ),
                )
            }
            FlowRow {
                FilledTonalButton(onClick = updates::download, content = downloadUpdateButtonContent)
                TextButton(onClick = updates::dismiss, content = laterButtonContent)
            }
        }
        is AppUpdateState.Downloading -> {
            Text(tr("正在下载更新 · ${current.percent}%", "Downloading update · ${current.percent}%"))
            // Progress is scaled to the 0 to 1 range the indicator expects, for example 42 percent
            // gives 0.42f.
            LinearProgressIndicator(
                progress = { current.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is AppUpdateState.Ready -> {
            Text(
                tr(
                    "已下载 ${current.release.tag}，可以安装。",
                    "${current.release.tag} is ready to install.",
                ),
            )
            // The null branch makes this when cover every case; null means no install problem, so
            // nothing extra is shown.
            when (current.installIssue) {
                UpdateInstallIssue.AllowSource -> Text(
                    tr(
                        "请在系统设置中允许 Lexi 安装应用，返回后再点「安装更新」。",
                        "Allow Lexi to install apps in Android settings, then return and tap Install update again.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                UpdateInstallIssue.InstallerUnavailable -> UpdateError(
                    tr("无法打开系统安装界面。", "Couldn’t open the Android installer."),
                )
                null -> Unit
            }
            FlowRow {
                // A lambda is used here instead of a method reference because install needs the
                // Context read from LocalContext during composition.
                FilledTonalButton(onClick = { updates.install(context) }, content = installUpdateButtonContent)
                TextButton(onClick = updates::dismiss) { Text(tr("稍后安装", "Install later")) }
            }
        }
    }
}

@Composable
private fun UpdateError(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
