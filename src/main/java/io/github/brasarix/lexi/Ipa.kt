/*
 * Normalizes a free-form pronunciation into one slash- or bracket-delimited IPA string, returning
 * empty for placeholder values. Variants made only of delimited groups and punctuation are each
 * run back through formatIpa and joined with a middle dot.
 */
package io.github.brasarix.lexi

import java.text.Normalizer
import java.util.Locale

private val IPA_WHITESPACE = "[\\s\\p{Zs}]+".toRegex()
private val IPA_GROUPS = """/[^/\r\n]+/|\[[^\]\r\n]+\]""".toRegex()
private val IPA_VARIANT_SEPARATOR = """[\s|,;·/]*""".toRegex()
/**
 * Turns a comma into ˌ only at the start or after whitespace and before a non-space, so "a, b"
 * keeps its comma.
 */
private val ASCII_SECONDARY_STRESS = "(?:^|(?<=\\s))\\,(?=\\S)".toRegex()
private val PADDED_STRESS = "([ˈˌ]) +".toRegex()
private val MISSING_IPA = setOf(
    "", "null", "n/a", "na", "-", "—",
    "无", "暂无",
)

fun formatIpa(value: String): String {
    val input = Normalizer.normalize(value, Normalizer.Form.NFC)
        .replace('／', '/')
        .replace('［', '[')
        .replace('］', ']')
        .trim()
        .trim('`')
        .trim()
    if (input.lowercase(Locale.ROOT) in MISSING_IPA) return ""

    // Several bracketed variants separated only by punctuation are formatted one by one.
    val groups = IPA_GROUPS.findAll(input).map { it.value }.toList()
    // For example, "/a/, /b/" yields "/a/ · /b/", while "/a/ foo /b/" leaves text behind and is
    // formatted as a whole.
    if (
        groups.size > 1 &&
        IPA_VARIANT_SEPARATOR.matches(input.replace(IPA_GROUPS, ""))
    ) {
        return groups
            .map(::formatIpa)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    // Only a string that begins with [ and ends with ] keeps brackets. A mixed one like "/a]" gets
    // slashes.
    val wholePhonetic = input.startsWith('[') && input.endsWith(']')
    val content = input
        .trim { it.isWhitespace() || it == '/' || it == '[' || it == ']' }
        .replace(IPA_WHITESPACE, " ")
        .also { if (it.lowercase(Locale.ROOT) in MISSING_IPA) return "" }
        .replace(':', 'ː')
        .replace('：', 'ː')
        .replace('\'', 'ˈ')
        .replace('’', 'ˈ')
        .replace('‘', 'ˈ')
        .replace(ASCII_SECONDARY_STRESS, "ˌ")
        .replace(PADDED_STRESS, "$1")
    return if (wholePhonetic) "[$content]" else "/$content/"
}
