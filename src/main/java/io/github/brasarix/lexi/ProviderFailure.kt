/*
 * A LookupFailure that keeps a status and raw detail text; statuses 400, 401, 403, 404 and 422 set
 * LookupFailure's third argument to true.
 */
package io.github.brasarix.lexi

internal class ProviderFailure(
    val status: Int,
    private val detail: String,
    message: String,
    english: String,
) : LookupFailure(
    message,
    english,
    status in setOf(400, 401, 403, 404, 422),
) {
    /**
     * True only for status 400 or 422 when the lowercased detail has one of the names plus a
     * refusal phrase. Names are not lowercased, so "Temperature" never matches, while
     * "temperature" matches "Unknown parameter temperature".
     */
    fun rejects(vararg names: String): Boolean {
        if (status != 400 && status != 422) return false
        val lower = detail.lowercase()
        return names.any { name ->
            lower.contains(name) && listOf(
                "not support",
                "unsupported",
                "not allowed",
                "only the default",
                "unknown",
                "unrecognized",
                "unexpected",
                "not implemented",
                "不支持",
                "未知参数",
            ).any(lower::contains)
        }
    }
}
