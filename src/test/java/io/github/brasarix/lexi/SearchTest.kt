/*
 * Checks SearchDictionary as read from the shipped search-lexicon.tsv asset under Robolectric. It
 * covers prefix suggestions, spelling corrections, and which inputs the spelling check leaves
 * alone.
 */
package io.github.brasarix.lexi

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Read once per test instance from the app's assets; use closes the reader after
     * SearchDictionary.read returns.
     */
    private val dictionary = ApplicationProvider.getApplicationContext<LexiApplication>().assets
        .open("search-lexicon.tsv").bufferedReader().use(SearchDictionary::read)

    @Test
    fun shippedDictionarySuggestsAndCorrects() {
        assertTrue(dictionary.suggestions("serend", emptyList()).any { it.text == "serendipity" })
        // A misspelling gives a result whose alternatives put the fix first and whose corrected
        // input carries it. A known word gets null.
        assertEquals("receive", dictionary.spelling(LookupInput("recieve"))!!.alternatives.first())
        assertEquals(LookupInput("separate"), dictionary.spelling(LookupInput("seperate"))!!.corrected)
        assertNull(dictionary.spelling(LookupInput("receive")))
        assertNull(dictionary.spelling(LookupInput("gonna")))
    }

    @Test
    fun personalEntriesComeFirstAndOnlyPlainEnglishIsChecked() {
        // A personal entry matching the prefix ranks above the shipped ones. Spelling gives null
        // for a sentence, a capitalised word and Chinese text.
        val personal = listOf(SearchSuggestion("serendipitous", "偶然的"))
        assertEquals("serendipitous", dictionary.suggestions("serend", personal).first().text)
        assertNull(dictionary.spelling(LookupInput("I recieve it.")))
        assertNull(dictionary.spelling(LookupInput("Recieve")))
        assertNull(dictionary.spelling(LookupInput("马马虎虎")))
    }
}
