/*
 * Drives Repository.lookup against TestEndpoint's mock server. A word answer is decoded and
 * cached, so repeating the query with extra spaces sends no second request. An answer that fails
 * validation is retried once with a note and then fails, naming the bad field. An HTTP error
 * becomes a readable message with the key masked. Blank input and an empty configuration fail
 * before any request is sent.
 */
package io.github.brasarix.lexi

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    @get:Rule
    val endpoint = TestEndpoint()
    private val repository get() = endpoint.app.repository

    @Test
    fun wordIsDecodedThenServedFromTheCache() = runBlocking {
        endpoint.answer(wordAnswer("serendipity", "意外发现珍宝的运气"))
        val result = repository.lookup(LookupInput("serendipity"))
        assertEquals("serendipity", result.explanation.answerEn)
        assertEquals("意外发现珍宝的运气", result.explanation.meaningZh)
        assertEquals(LibrarySubType.WORD, result.subType)
        // takeRequest returns the first recorded request. The checks cover the endpoint path, a
        // bearer header carrying the configured test key, and the query in the body.
        val request = endpoint.server.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer test-key", request.getHeader("Authorization"))
        // The query's JSON sits as a string inside the request's JSON, so its quotes appear
        // escaped as \" in the body.
        assertTrue(request.body.readUtf8().contains("\\\"query\\\":\\\"serendipity\\\""))

        // Input that is equal after trimming is served from the cache: the result is the same and
        // the request count stays 1.
        assertEquals(result, repository.lookup(LookupInput("  serendipity ")))
        assertEquals(1, endpoint.server.requestCount)
    }

    @Test
    fun answerFailingValidationIsRetriedOnceThenFails() = runBlocking {
        // An empty definitions list fails validation, and the same answer is queued for the retry.
        val invalid = """{"query_type":"word","word":"serendipity","definitions":[]}"""
        endpoint.answer(invalid)
        endpoint.answer(invalid)
        val failure = runCatching { repository.lookup(LookupInput("serendipity")) }.exceptionOrNull()
        assertEquals("definitions", (failure as AnalysisFormatFailure).field)
        assertEquals(2, endpoint.server.requestCount)
        // The first request is skipped. The retry carries a note that the previous output did not
        // pass validation.
        endpoint.server.takeRequest()
        assertTrue(endpoint.server.takeRequest().body.readUtf8().contains("上次输出未通过校验"))
    }

    @Test
    fun providerErrorStatusGivesItsMessage() = runBlocking {
        endpoint.fail(401, """{"error":{"message":"Incorrect API key provided: test-key","code":"invalid_api_key"}}""")
        val failure = runCatching { repository.lookup(LookupInput("serendipity")) }.exceptionOrNull() as LookupFailure
        // The code and provider message are joined with " · ", and the key in the provider's text
        // is replaced by a placeholder. A 401 also asks the UI to open settings.
        assertEquals("The API key is invalid or expired (HTTP 401).\ninvalid_api_key · Incorrect API key provided: [密钥已隐藏]", failure.english)
        assertTrue(failure.opensSettings)
    }

    @Test
    fun blankTextAndMissingConfigurationFail() = runBlocking {
        val blank = runCatching { repository.lookup(LookupInput("   ")) }.exceptionOrNull() as LookupFailure
        // A blank query fails with the same message that states the 800- and 1600-character
        // limits.
        assertEquals("Enter a query of up to 800 characters and context of up to 1600 characters.", blank.english)
        endpoint.app.settings.save(ProviderConfig("", "", ""))
        val missing = runCatching { repository.lookup(LookupInput("serendipity")) }.exceptionOrNull() as LookupFailure
        assertTrue(missing.opensSettings)
        // Zero requests shows that neither the blank query nor the unconfigured lookup reached the
        // server.
        assertEquals(0, endpoint.server.requestCount)
    }
}
