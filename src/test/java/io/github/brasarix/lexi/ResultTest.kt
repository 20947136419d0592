package io.github.brasarix.lexi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultTest {
    private val endpoint = TestEndpoint()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(endpoint).around(compose)

    @Test
    fun wordSubmittedOnTheHomeShowsItsResultAndIsSaved() {
        endpoint.answer(wordAnswer("serendipity", "意外发现珍宝的运气"))
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("serendipity")
        compose.onNodeWithText("查询").performClick()
        compose.waitForText("意外发现珍宝的运气")
        compose.onNodeWithText("加入词库").performClick()
        compose.waitForText("已加入词库")
        val cards = runBlocking { endpoint.app.repository.cards.first() }
        assertEquals(listOf("serendipity"), cards.map { it.result.input.text })
    }
}
