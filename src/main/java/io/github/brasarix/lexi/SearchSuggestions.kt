/*
 * Normalizes typed lookup text into search keys, decides when a lookup may get local spelling
 * suggestions, and builds candidate strings for matching: base forms of inflected words and
 * deletion variants. Personal suggestions merge history before saved cards, keep only keys
 * matching SearchText, and drop later duplicates, so a history entry wins over a card with the
 * same key.
 */
package io.github.brasarix.lexi

import java.util.Locale

private const val MaxSpellingLength = 48

private const val MaxDistance = 2

private const val MaxSuggestions = 6

private const val PrefixOnlyCount = 4

private const val CommonRank = 12_000

private const val SymSpellPrefix = 7

val ProtectedColloquialisms = setOf(
    "ain't", "coulda", "dunno", "gimme", "gonna", "gotta", "imma", "kinda",
    "lemme", "lotta", "nah", "nope", "outta", "shoulda", "sorta", "tbh",
    "tho", "thru", "wanna", "whatcha", "woulda", "y'all", "yep"
)

private val Spaces = Regex("\\s+")

/**
 * The key must start with a lowercase letter, followed only by letters, apostrophes, spaces or
 * hyphens, and matches() requires the whole string to fit.
 */
internal val SearchText = Regex("[a-z][a-z' -]*")

fun searchPersonalEntries(
    history: List<HistoryEntry>,
    cards: List<SavedCard>
): List<SearchSuggestion> =
    (
        history.asSequence().map { SearchSuggestion(it.row.text, briefGloss(it.meaning)) } +
        cards.asSequence().map { SearchSuggestion(it.result.input.text, briefGloss(it.result.explanation.meaningZh)) }
    )
        .filter { SearchText.matches(it.key) }
        .distinctBy(SearchSuggestion::key)
        .toList()

/**
 * Keeps the first line, collapses whitespace runs to one space, and caps the gloss at 36
 * characters.
 */
private fun briefGloss(text: String): String =
    text.lineSequence().firstOrNull().orEmpty()
        .replace(Spaces, " ")
        .trim()
        .take(36)

/**
 * Curly apostrophes become straight ones so they pass SearchText, e.g. "  Gonna  Go " becomes
 * "gonna go".
 */
fun String.searchKey(): String =
    trim()
        .replace('’', '\'')
        .lowercase(Locale.ROOT)
        .replace(Spaces, " ")

fun LookupInput.localSpellingKey(): String? {
    val key = text.searchKey()
    // Counts spaces, which is the word count minus one.
    val words = key.count { it == ' ' }
    // Returns null when the key is shorter than 2 or longer than 48, breaks SearchText, has four
    // or more words, or is an ENGLISH_SENTENCE. It also returns null when the raw text contains
    // any capital letter.
    if (
        key.length !in 2..MaxSpellingLength ||
        !SearchText.matches(key) ||
        words >= 3 ||
        text.any(Char::isUpperCase) ||
        format == LookupFormat.ENGLISH_SENTENCE
    ) return null
    return key
}

// Candidate base forms for a single inflected word (plural, -ing, -ed).
internal fun stems(text: String): List<String> = buildList {
    // Only the first matching suffix applies, so "ies" is tested before "es" and "s".
    if (!text.contains(' ') && text.length >= 4) {
        when {
            text.endsWith("ies") && text.length >= 5 -> add(text.dropLast(3) + "y")
            // For "running", "runn" gives runn, runne and run.
            text.endsWith("ing") && text.length >= 6 -> addAll(stemVariants(text.dropLast(3)))
            text.endsWith("ed") && text.length >= 5 -> addAll(stemVariants(text.dropLast(2)))
            // For "boxes", both "boxe" and "box" are kept.
            text.endsWith("es") && text.length >= 5 -> {
                add(text.dropLast(1))
                add(text.dropLast(2))
            }
            // Endings in "ss", such as "glass", get no stem.
            text.endsWith("s") && !text.endsWith("ss") -> add(text.dropLast(1))
        }
    }
}

/**
 * "stopp" gives stopp, stoppe and stop, while "bak" gives bak and bake.
 */
private fun stemVariants(base: String): List<String> =
    if (base.length >= 3 && base.last() == base[base.lastIndex - 1]) {
        listOf(base, base + "e", base.dropLast(1))
    } else {
        listOf(base, base + "e")
    }

// Every string obtainable by deleting up to [distance] characters, including the text itself.
internal fun deletionKeys(text: String, distance: Int): Set<String> =
    linkedSetOf<String>().also { keys -> addDeletionKeys(keys, text, distance) }

private fun addDeletionKeys(keys: LinkedHashSet<String>, text: String, remaining: Int) {
    // An already-seen string is not expanded again. For "abc" at distance 1, the set is abc, bc,
    // ac, ab.
    if (!keys.add(text) || remaining == 0 || text.length < 2) return
    repeat(text.length) { index ->
        addDeletionKeys(keys, text.removeRange(index, index + 1), remaining - 1)
    }
}
