/*
 * Talks to chat-completions providers over HTTPS to list models, check a configuration, and turn
 * text or a JPEG into a validated analysis. Every public analysis call goes through
 * completeValidated, then complete, which picks request options, posts through execute and
 * receive, and unwraps the reply. The decode callback then checks the content, and a format
 * failure leads to one more request with a hint added to the system prompt. The shared
 * compatibility map keeps, for each chat URL and model, the options that last succeeded, so later
 * calls skip parameter rejections already seen. Top-level helpers normalise the base URL and turn
 * error bodies into bilingual ProviderFailure messages with credentials masked.
 */
package io.github.brasarix.lexi

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The default client caps a whole call at 55 seconds and each read at 45. It follows no redirects
 * and does not retry failed connections, so each request goes only to the URL built from the
 * configuration.
 */
class LookupService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(55, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build(),
) {
    // Request options that a given endpoint and model have accepted before.
    private val compatibility = ConcurrentHashMap<Pair<HttpUrl, String>, ChatOptions>()

    /**
     * Sends a GET to the root plus "models" and returns the IDs after trimming them. Blank IDs and
     * IDs over 150 characters are dropped, and the rest are deduplicated and sorted, so " b", "a",
     * "b", "" gives ["a", "b"].
     */
    suspend fun listModels(config: ProviderConfig): List<String> {
        // This is null when the base URL fails providerRoot's checks: it is not HTTPS, or it
        // carries credentials, a query or a fragment.
        val url = modelsEndpoint(config.baseUrl)
            ?: throw LookupFailure("请输入有效的 HTTPS 接口地址。", "Enter a valid HTTPS endpoint.")
        val body = try {
            // The body limit is 4 * 1024 * 1024 = 4,194,304 bytes.
            execute(authenticated(url, config).get().build(), config.apiKey, 4 * 1024 * 1024)
        } catch (failure: ProviderFailure) {
            // Only these statuses become a message suggesting manual entry. Any other provider
            // failure is rethrown unchanged.
            if (failure.status in setOf(404, 405, 501)) {
                throw LookupFailure(
                    "模型列表不可用（HTTP ${failure.status}），可以手动填写 Model。",
                    "Model listing is unavailable (HTTP ${failure.status}). You can enter the model ID manually.",
                )
            }
            throw failure
        }
        // decodeResponse turns a SerializationException into a LookupFailure. The catch below then
        // replaces it with a message about the model list.
        val models = try {
            decodeResponse {
                lexiJson.decodeFromString(ModelList.serializer(), body).data
                    .mapNotNull { it.id?.trim()?.takeIf(String::isNotEmpty)?.takeIf { id -> id.length <= 150 } }
                    .distinct()
                    .sorted()
            }
        } catch (e: LookupFailure) {
            throw LookupFailure(
                "接口返回的模型列表格式不正确，可以手动填写 Model。",
                "The model list was invalid. You can enter the model ID manually.",
            )
        }
        // If every ID was filtered out, the call fails instead of returning an empty list.
        if (models.isEmpty()) {
            throw LookupFailure("接口没有返回模型，可以手动填写 Model。", "The endpoint returned no models. You can enter the model ID manually.")
        }
        return models
    }

    /**
     * This succeeds only when the reply parses as a JSON object. Unparsable or non-object content
     * counts as a format failure, so completeValidated makes one retry before the error reaches
     * the caller.
     */
    suspend fun verifyProvider(config: ProviderConfig) {
        completeValidated(
            config = config,
            prompt = "这是模型连接测试。只返回一个 JSON 对象，例如 {\"ok\":true}。",
            user = JsonPrimitive("返回 JSON 格式的连接确认。"),
        ) { content ->
            lexiJson.parseToJsonElement(content) as? JsonObject ?: throw AnalysisFormatFailure("JSON")
        }
    }

    /**
     * The user message is the encoded AnalysisRequest carried as a single JSON string. Blank
     * context is sent as null.
     */
    suspend fun explain(
        input: LookupInput,
        config: ProviderConfig,
    ): Explanation =
        completeValidated(
            config = config,
            prompt = input.format.systemPrompt,
            user = JsonPrimitive(
                lexiJson.encodeToString(AnalysisRequest.serializer(), AnalysisRequest(input.text, input.context.ifBlank { null })),
            ),
        ) {
            input.decodeAnalysis(it)
        }

    // Retries once with a hint about the failed field when the answer does not validate.
    private suspend fun <T> completeValidated(
        config: ProviderConfig,
        prompt: String,
        user: JsonElement,
        decode: (String) -> T,
    ): T {
        // At most two validated attempts are made, and the second attempt's failure propagates.
        // Each attempt may itself send several requests while complete adjusts the options.
        return try {
            requestValidated(config, user, decode, prompt)
        } catch (failure: AnalysisFormatFailure) {
            requestValidated(
                config,
                user,
                decode,
                prompt +
                    "\n\n上次输出未通过校验。请完整重新生成 JSON，检查 ${failure.field}，按模板保留所有字段和类型，尤其是 JSON null、空数组、标点、空格和复习卡正反面。",
            )
        }
    }

    /**
     * Converts a SerializationException from decode into AnalysisFormatFailure("JSON") so that
     * completeValidated retries it. Any other exception from decode passes through.
     */
    private suspend fun <T> requestValidated(
        config: ProviderConfig,
        user: JsonElement,
        decode: (String) -> T,
        prompt: String,
    ): T {
        val content = complete(config, prompt, user)
        return try {
            decode(content)
        } catch (e: SerializationException) {
            throw AnalysisFormatFailure("JSON")
        }
    }

    /**
     * The user content is an array of two parts. One is a text part holding an AnalysisRequest
     * with empty text and the context. The other is an image part whose data URL embeds the
     * caller's base64, so the string must not already contain a data: prefix.
     */
    suspend fun explainImage(
        base64Jpeg: String,
        context: String,
        config: ProviderConfig,
    ): LookupResult =
        completeValidated(
            config = config,
            prompt = visionSystemPrompt,
            user = JsonArray(listOf(
                buildJsonObject {
                    put("type", "text")
                    put(
                        "text",
                        lexiJson.encodeToString(
                            AnalysisRequest.serializer(),
                            AnalysisRequest("", context.ifBlank { null }),
                        ),
                    )
                },
                buildJsonObject {
                    put("type", "image_url")
                    put("image_url", buildJsonObject {
                        put("url", "data:image/jpeg;base64,$base64Jpeg")
                    })
                },
            )),
        ) { decodeVisionAnalysis(it, context) }

    private suspend fun complete(
        config: ProviderConfig,
        prompt: String,
        user: JsonElement,
    ): String {
        // This uses the same URL validation as listModels, but appends the chat path.
        val url = endpoint(config.baseUrl)
            ?: throw LookupFailure("请输入有效的 HTTPS 接口地址。", "Enter a valid HTTPS endpoint.")
        val key = url to config.model
        // Options cached by an earlier success are reused. Otherwise completionTokens starts as
        // true only for the api.openai.com host.
        var options = compatibility[key] ?: ChatOptions(completionTokens = url.host == "api.openai.com")
        // Adjust the options and try again when the provider rejects a parameter.
        while (true) {
            try {
                val content = requestContent(config, url, options, prompt, user)
                // The options are stored only after a success, so rejected combinations are never
                // cached.
                compatibility[key] = options
                return content
            } catch (failure: ProviderFailure) {
                val next = when {
                    !options.completionTokens && failure.rejects("max_tokens") -> options.copy(completionTokens = true)
                    options.temperature && failure.rejects("temperature") -> options.copy(temperature = false)
                    else -> throw failure
                }
                options = next
            }
        }
    }

    private suspend fun requestContent(
        config: ProviderConfig,
        url: HttpUrl,
        options: ChatOptions,
        prompt: String,
        user: JsonElement,
    ): String {
        // The final ChatRequest argument, Format("disabled"), is sent only for api.deepseek.com
        // with these model names.
        val deepseek = url.host == "api.deepseek.com" &&
            (config.model == "deepseek-flash" || config.model.startsWith("deepseek-v4"))
        // Temperature 0.4 is sent only while options.temperature holds. Exactly one of the two
        // token fields carries 8192, chosen by completionTokens.
        val body = lexiJson.encodeToString(
            ChatRequest.serializer(),
            ChatRequest(
                config.model,
                listOf(Message("system", JsonPrimitive(prompt)), Message("user", user)),
                Format("json_object"),
                0.4.takeIf { options.temperature },
                if (options.completionTokens) null else 8192,
                if (options.completionTokens) 8192 else null,
                if (deepseek) Format("disabled") else null,
            ),
        ).toRequestBody("application/json".toMediaType())
        // The reply limit is 256 * 1024 = 262,144 bytes.
        val responseBody = execute(authenticated(url, config).post(body).build(), config.apiKey, 256 * 1024)
        return decodeResponse {
            // Only the first choice is used.
            val message = lexiJson.decodeFromString(ChatResponse.serializer(), responseBody).choices.firstOrNull()
                ?: throw LookupFailure("AI 没有返回答案，可以重试。", "The model returned no answer. Try again.")
            // "length" is checked before the content, so truncated output is never passed on as
            // partial JSON.
            if (message.finish_reason == "length") {
                throw LookupFailure("AI 输出被截断，可以重试或换一个模型。", "The answer was cut off. Try again or select another model.")
            }
            val content = message.message.content?.trim()
            // A null finish_reason is accepted. Any value other than "stop" is rejected.
            if (message.finish_reason != null && message.finish_reason != "stop") {
                throw LookupFailure("AI 没有返回完整答案，可以重试。", "The model returned an incomplete answer. Try again.")
            }
            // Empty content is a format failure, so completeValidated retries it.
            if (content.isNullOrEmpty()) throw AnalysisFormatFailure("JSON")
            // When the whole content is one fence, only the inside is returned. For example,
            // "```json\n{\"a\":1}\n```" gives {"a":1}. Content without a fence is returned as is.
            JsonFence.matchEntire(content)?.groupValues?.get(1) ?: content
        }
    }

    /**
     * Only a SerializationException is converted. LookupFailure and AnalysisFormatFailure thrown
     * inside the block pass through unchanged.
     */
    private fun <T> decodeResponse(block: () -> T): T =
        try {
            block()
        } catch (e: SerializationException) {
            throw LookupFailure("AI 返回格式不正确，可以重试。", "The answer had an invalid format. Try again.")
        }

    private fun authenticated(url: HttpUrl, config: ProviderConfig): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${config.apiKey}")
            .header("Accept", "application/json")
    }

    /**
     * A network error or timeout, raised as an IOException, becomes a LookupFailure. Other
     * failures from receive propagate as thrown.
     */
    private suspend fun execute(
        request: Request,
        key: String,
        limit: Long,
    ): String {
        return try {
            request.receive(key, limit)
        } catch (e: IOException) {
            throw LookupFailure(
                "连接超时或网络不可用，请检查接口地址后重试。",
                "The network is unavailable or the request timed out. Check the endpoint and try again.",
            )
        }
    }

    /**
     * Bridges OkHttp's asynchronous callback into the coroutine. Cancelling the coroutine cancels
     * the HTTP call.
     */
    private suspend fun Request.receive(key: String, limit: Long): String =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(this)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response is closed on every path, including the error paths.
                    response.use {
                        try {
                            val source = it.body?.source()
                            if (!it.isSuccessful) {
                                // Only small error bodies are read for the failure message.
                                val text = if (source != null && !source.request(16385)) source.readUtf8() else ""
                                throw providerFailure(it.code, text, key)
                            }
                            if (source == null) {
                                throw LookupFailure("AI 返回为空，可以重试。", "The model returned an empty response. Try again.")
                            }
                            // Asking for limit + 1 bytes detects an oversized body without reading
                            // it. With the 262,144-byte limit, a body of exactly 262,144 bytes
                            // passes and one of 262,145 bytes fails.
                            if (source.request(limit + 1)) {
                                throw LookupFailure("AI 返回内容过长，可以重试。", "The response was too large. Try again.")
                            }
                            continuation.resume(source.readUtf8())
                        } catch (failure: LookupFailure) {
                            continuation.resumeWithException(failure)
                        } catch (failure: IOException) {
                            continuation.resumeWithException(failure)
                        }
                    }
                }
            })
        }
}

const val DefaultBaseUrl = "https://api.deepseek.com"
const val LookupSchemaVersion = 6
/**
 * The capture is lazy and excludes the whitespace around it. IGNORE_CASE also accepts a JSON tag
 * in capitals.
 */
internal val JsonFence = Regex("```(?:json)?\\s*([\\s\\S]*?)\\s*```", RegexOption.IGNORE_CASE)
/**
 * Matches "Bearer " followed by token characters, or a token that starts with sk or AIza followed
 * by a dash or underscore.
 */
private val CredentialPattern = Regex("(?i)\\b(?:Bearer\\s+|(?:sk|AIza)[-_])[A-Za-z0-9_.*-]+")

fun providerRoot(baseUrl: String): HttpUrl? {
    val parsed = baseUrl.trim().toHttpUrlOrNull() ?: return null
    if (!parsed.isHttps || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
        parsed.query != null || parsed.fragment != null
    ) return null
    // Strips known endpoint suffixes so users can paste either the root or a full endpoint URL.
    val path = parsed.encodedPath.trimEnd('/').removeSuffix("/chat/completions").removeSuffix("/models").let {
        // A bare api.openai.com host gets the "/v1" path. For any other host, an empty path stays
        // empty.
        if (it.isEmpty() && parsed.host == "api.openai.com") "/v1" else it
    }
    // The trailing slash makes the appended segments land under the root path.
    return parsed.newBuilder().encodedPath("$path/").build()
}

fun endpoint(baseUrl: String): HttpUrl? = providerRoot(baseUrl)?.newBuilder()?.addPathSegments("chat/completions")?.build()

fun modelsEndpoint(baseUrl: String): HttpUrl? = providerRoot(baseUrl)?.newBuilder()?.addPathSegment("models")?.build()

/**
 * Parses the error body as a JSON object and prefers its "error" object, falling back to the top
 * level. The code, param and message strings are joined in that order, so
 * {"error":{"code":"x","message":"bad"}} gives "x · bad".
 */
internal fun providerFailure(status: Int, body: String, key: String): ProviderFailure {
    val root = try {
        lexiJson.parseToJsonElement(body) as? JsonObject
    } catch (e: SerializationException) {
        null
    }
    val error = root?.get("error")
    val errorObject = error as? JsonObject ?: root
    val fields = listOf("code", "param", "message").mapNotNull { (errorObject?.get(it) as? JsonPrimitive)?.contentOrNull }
    // If none of those fields are strings, a string-valued "error" is used instead.
    val source = fields.ifEmpty { listOfNotNull((error as? JsonPrimitive)?.contentOrNull) }.joinToString(" · ")
    // Masks the configured key and anything that looks like a credential before it is shown.
    val detail = source.replace(key, "[密钥已隐藏]")
        .replace(CredentialPattern, "[密钥已隐藏]")
        .replace(Regex("[\\p{Cntrl}\\p{Cf}]"), " ")
        .trim()
    // The status selects the base text, and unlisted statuses get a generic one. The masked
    // detail, cut to 220 characters, follows on a new line.
    val chinese = when (status) {
        401 -> "API Key 无效或已过期，请检查设置"
        402 -> "供应商账户余额不足"
        429 -> "接口已限流或额度用尽"
        404 -> "接口或模型不存在，请检查设置"
        400, 422 -> "接口拒绝了请求，请检查设置中的模型和接口地址"
        403 -> "接口拒绝访问，请检查 API Key 的权限"
        else -> "AI 接口请求失败"
    } + "（HTTP $status）" + if (detail.isEmpty()) "。" else "\n${detail.take(220)}"
    // Uses the same status mapping and detail rules as the Chinese text.
    val english = when (status) {
        401 -> "The API key is invalid or expired"
        402 -> "The provider account has insufficient credit"
        429 -> "The provider rate limit or quota has been reached"
        404 -> "The endpoint or model could not be found"
        400, 422 -> "The provider rejected the request. Check your model and endpoint"
        403 -> "Access denied. Check your API key permissions"
        else -> "The AI request failed"
    } + " (HTTP $status)." + if (detail.isEmpty()) "" else "\n${detail.take(220)}"
    // The stored detail is the masked full text, not the 220-character cut.
    return ProviderFailure(status, detail, chinese, english)
}
