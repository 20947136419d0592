/*
 * Runs end to end through MainActivity. A word typed on the home page is looked up from
 * TestEndpoint, and its entry shows the meaning, a label line and a related expression. The entry
 * can then be saved to the library. Tapping the related expression looks it up in turn. A Chinese
 * idiom query is then shown headed by its Chinese text.
 */
package io.github.brasarix.lexi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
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

    /**
     * The endpoint is the outer rule, so it is set up before the activity rule launches
     * MainActivity and is torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(endpoint).around(compose)

    @Test
    fun wordSubmittedOnTheHomeShowsItsEntryAndIsSaved() {
        // dropLast(1) removes wordAnswer's closing brace, so the extra fields can be appended
        // before a new brace.
        endpoint.answer(wordAnswer("serendipity", "意外发现珍宝的运气").dropLast(1) + ""","pos_tags":["n."],"frequency_level":"Common",""" +
            """"cefr_level":"C1","scene_companions":[{"en":"fluke","phonetic":"fluːk","zh":"侥幸","relation_zh":"近义：偶然的好运"}]}""")
        // The first node that accepts text input is the query field.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("serendipity")
        compose.onNodeWithText("查询").performClick()
        // The label line joins language and type, part of speech, frequency and CEFR level with "
        // | ". The companion is shown as its phonetic in slashes, a middle dot and its meaning.
        listOf("意外发现珍宝的运气", "英文 · 单词  |  n.  |  Common  |  C1", "同境表达", "/fluːk/ · 侥幸", "近义：偶然的好运").forEach { compose.waitForText(it) }
        compose.onNodeWithText("加入词库").performScrollTo().performClick()
        compose.waitForText("已加入词库")
        val cards = runBlocking { endpoint.app.repository.cards.first() }
        assertEquals(listOf("serendipity"), cards.map { it.result.input.text })

        // A related expression looks itself up; a Chinese term is headed by its Chinese text.
        endpoint.answer(wordAnswer("fluke", "侥幸的成功"))
        compose.onNodeWithText("fluke").performClick()
        compose.waitForText("侥幸的成功")
        endpoint.answer("""{"query_type":"zh_term","word":"careless","source_zh":"马马虎虎","sub_type":"zh_idiom",""" +
            """"definitions":[{"pos":"idiom","en":"careless","zh":"粗心"}],"english_equivalents":[{"en":"careless"}]}""")
        // Two back presses step back past the two entries shown.
        repeat(2) { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        compose.onAllNodes(hasSetTextAction()).onFirst().run { performTextClearance(); performTextInput("马马虎虎") }
        compose.onNodeWithText("查询").performClick()
        compose.waitForText("中文 · 表达")
        // The headword is a Chinese-text node that cannot take input. That check keeps the query
        // field, which also holds the text, from matching.
        compose.onNode(hasText("马马虎虎") and !hasSetTextAction()).assertExists()
    }
}
