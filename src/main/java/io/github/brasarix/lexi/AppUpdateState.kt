package io.github.brasarix.lexi

import java.io.File

/**
 * State of the app update flow, one variant per step.
 */
sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data object Checking : AppUpdateState
    data object UpToDate : AppUpdateState
    /**
     * No release is known here; failed downloads stay in Available instead.
     */
    data object CheckFailed : AppUpdateState
    data class Available(
        val release: PreviewUpdate,
        /** Set when downloading the APK failed. */
        val downloadFailed: Boolean = false,
    ) : AppUpdateState

    /**
     * Holds no release; moving on to Ready needs the release kept from Available.
     */
    data class Downloading(val percent: Int) : AppUpdateState
    data class Ready(
        val release: PreviewUpdate,
        val apk: File,
        /** Problem with installing the downloaded APK, if any. */
        val installIssue: UpdateInstallIssue? = null,
    ) : AppUpdateState
}
