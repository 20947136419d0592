package io.github.brasarix.lexi

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

const val DefaultBaseUrl = "https://api.deepseek.com"
const val LookupSchemaVersion = 6
internal val JsonFence = Regex("```(?:json)?\\s*([\\s\\S]*?)\\s*```", RegexOption.IGNORE_CASE)
private val CredentialPattern = Regex("(?i)\\b(?:Bearer\\s+|(?:sk|AIza)[-_])[A-Za-z0-9_.*-]+")

fun providerRoot(baseUrl: String): HttpUrl? {
    val parsed = baseUrl.trim().toHttpUrlOrNull() ?: return null
    if (!parsed.isHttps || parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
        parsed.query != null || parsed.fragment != null
    ) return null
    // Strips known endpoint suffixes so users can paste either the root or a full endpoint URL.
    val path = parsed.encodedPath.trimEnd('/').removeSuffix("/chat/completions").removeSuffix("/models").let {
        // A bare api.openai.com host gets "/v1" so its endpoints resolve under that version path.
        if (it.isEmpty() && parsed.host == "api.openai.com") "/v1" else it
    }
    // The root always ends in "/" so that callers append segments below it.
    return parsed.newBuilder().encodedPath("$path/").build()
}

fun endpoint(baseUrl: String): HttpUrl? = providerRoot(baseUrl)?.newBuilder()?.addPathSegments("chat/completions")?.build()

fun modelsEndpoint(baseUrl: String): HttpUrl? = providerRoot(baseUrl)?.newBuilder()?.addPathSegment("models")?.build()

internal fun providerFailure(status: Int, body: String, key: String): ProviderFailure {
    val root = try {
        lexiJson.parseToJsonElement(body) as? JsonObject
    } catch (e: SerializationException) {
        null
    }
    val error = root?.get("error")
    // "error" may be an object, a plain string or absent; without an object, the top-level fields
    // are read instead.
    val errorObject = error as? JsonObject ?: root
    val fields = listOf("code", "param", "message").mapNotNull { (errorObject?.get(it) as? JsonPrimitive)?.contentOrNull }
    // Falls back to a string "error" only when no code, param or message was found.
    val source = fields.ifEmpty { listOfNotNull((error as? JsonPrimitive)?.contentOrNull) }.joinToString(" · ")
    // Masks the configured key and anything that looks like a credential before it is shown.
    val detail = source.replace(key, "[密钥已隐藏]")
        .replace(CredentialPattern, "[密钥已隐藏]")
        .replace(Regex("[\\p{Cntrl}\\p{Cf}]"), " ")
        .trim()
    // Shown text caps the detail at 220 characters; the Chinese message ends with "。" only when
    // there is no detail.
    val chinese = when (status) {
        401 -> "API Key 无效或已过期，请检查设置"
        402 -> "供应商账户余额不足"
        429 -> "接口已限流或额度用尽"
        404 -> "接口或模型不存在，请检查设置"
        400, 422 -> "接口拒绝了请求，请检查设置中的模型和接口地址"
        403 -> "接口拒绝访问，请检查 API Key 的权限"
        else -> "AI 接口请求失败"
    } + "（HTTP $status）" + if (detail.isEmpty()) "。" else "\n${detail.take(220)}"
    val english = when (status) {
        401 -> "The API key is invalid or expired"
        402 -> "The provider account has insufficient credit"
        429 -> "The provider rate limit or quota has been reached"
        404 -> "The endpoint or model could not be found"
        400, 422 -> "The provider rejected the request. Check your model and endpoint"
        403 -> "Access denied. Check your API key permissions"
        else -> "The AI request failed"
    } + " (HTTP $status)." + if (detail.isEmpty()) "" else "\n${detail.take(220)}"
    // The failure keeps the full masked detail; only the two messages are truncated.
    return ProviderFailure(status, detail, chinese, english)
}
