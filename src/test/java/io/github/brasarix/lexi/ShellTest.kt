/*
 * Compose UI tests on MainActivity. The app opens on the lookup page with Chinese labels, and
 * picking English in the appearance settings relabels the shell. Back asks before leaving, and
 * "Stay" keeps the app open. The plus menu reveals a context field and opens the photo page.
 */
package io.github.brasarix.lexi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHomeRelabelsInEnglishAndAsksBeforeExit() {
        compose.onNodeWithText("查词").assertExists()
        compose.onNodeWithText("输入单词、短语或句子").assertExists()
        compose.onNodeWithText("设置").performClick()
        // Settings rows may lie below the test screen's height, so performScrollTo brings each
        // into view before the click.
        compose.onNodeWithText("外观设置").performScrollTo().performClick()
        compose.onNodeWithText("English").performScrollTo().performClick()
        compose.onNodeWithText("Library").assertExists()
        compose.onNodeWithText("Lookup").performClick()
        compose.onNodeWithText("Type a word, phrase or sentence").assertExists()
        // A focused search field sits at the top, and the first back only brings it down.
        repeat(2) {
            // The guard skips the second back once the dialog is up, so a field that was not
            // focused cannot make that back dismiss the dialog.
            if (compose.onAllNodesWithText("Exit Lexi?").fetchSemanticsNodes().isEmpty()) {
                // The dispatcher is called on the UI thread, and waitForIdle lets recomposition
                // settle before the dialog is looked for again.
                compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
            }
        }
        compose.onNodeWithText("Exit Lexi?").assertExists()
        compose.onNodeWithText("Stay").performClick()
        compose.onNodeWithText("Exit Lexi?").assertDoesNotExist()
    }

    @Test
    fun plusMenuAddsContextAndOpensThePhotoPage() {
        // The context field stays hidden until it is chosen from the 更多 menu.
        compose.onNodeWithText("上下文（可选）").assertDoesNotExist()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("补充上下文").performClick()
        compose.onNodeWithText("上下文（可选）").assertExists()
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("拍照或从相册识字").performClick()
        compose.onNodeWithText("打开相机").assertExists()
    }
}
