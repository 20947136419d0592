/*
 * Builds in-memory indexes from ranked entries and answers two queries: suggestions for typed
 * text, and spelling corrections for a lookup. Entries are sorted once, and every index built from
 * them inherits that order, so lists read from them come out best-ranked first. Suggestions fill
 * up to six slots: personal entries first, then the exact match, then prefixes. Fuzzy,
 * joined-phrase and stem fallbacks run only when results stay short.
 */
package io.github.brasarix.lexi

import java.io.BufferedReader

class SearchDictionary(entries: List<SearchWord>) {
    /**
     * Lower rank sorts first, and ties sort by text, e.g. (5,"cat"), (5,"dog"), (9,"ant").
     */
    private val words = entries
        .sortedWith(compareBy(SearchWord::rank, SearchWord::text))
    /**
     * associateBy keeps the last entry for duplicate text, which is the worse-ranked one.
     */
    private val byText = words.associateBy(SearchWord::text)
    private val phrasesJoined = words
        .filter { ' ' in it.text }
        .groupBy { it.text.replace(" ", "") }
    private val prefixes = TrieNode()

    // Deletion keys of each word's first characters, used for fuzzy lookups.
    private val deletes = HashMap<String, MutableList<SearchWord>>()

    init {
        words.forEach { word ->
            var node = prefixes
            word.text.forEach { ch ->
                node = node.children.getOrPut(ch) { TrieNode() }
                // Words arrive best-ranked first, so each node keeps the six best words sharing
                // its prefix.
                if (node.best.size < 6) node.best += word
            }
            // Only the first seven characters are keyed; fuzzyMatches checks the full distance
            // afterwards.
            deletionKeys(word.text.take(7), 2).forEach {
                deletes.getOrPut(it) { mutableListOf() } += word
            }
        }
    }

    fun suggestions(
        typed: String,
        personal: List<SearchSuggestion>,
    ): List<SearchSuggestion> {
        val key = typed.searchKey()
        if (key.isEmpty() || !SearchText.matches(key)) return emptyList()

        val out = LinkedHashMap<String, SearchSuggestion>()
        fun add(list: List<SearchWord>) {
            list.forEach { word ->
                if (out.size == 6) return
                out.putIfAbsent(word.text, SearchSuggestion(word.text, word.gloss))
            }
        }

        personal
            .asSequence()
            .filter { it.key.startsWith(key) }
            .distinctBy { it.key }
            .take(6)
            .forEach { out[it.key] = it }
        add(listOfNotNull(byText[key]))
        add(prefixMatches(key))

        // Fallbacks need at least two characters and fewer than four results so far.
        if (out.size < 4 && key.length >= 2) {
            add(joinedMatches(key))
            // Fuzzy and stem matches are skipped for input that is already a known word.
            if (!knows(key)) {
                add(fuzzyMatches(key).map { it.word })
                if (out.size < 4) {
                    stems(key).forEach { add(prefixMatches(it)) }
                }
            }
        }
        return out.values.toList()
    }

    fun spelling(input: LookupInput): SearchSpelling? {
        val key = input.localSpellingKey() ?: return null
        if (knows(key)) return null

        joinedMatches(key).let {
            // One joined phrase is applied automatically, e.g. "icecream" to "ice cream"; several
            // become up to three choices.
            if (it.size == 1) {
                return SearchSpelling(input, listOf(it.single().text), automatic = true)
            }
            if (it.size > 1) {
                return SearchSpelling(
                    original = input,
                    alternatives = it.take(3).map(SearchWord::text),
                    automatic = false,
                )
            }
        }

        val terms = key.split(' ')
        if (terms.isEmpty() || terms.all(::knows)) return null
        // Only keep candidates that leave every already known term unchanged.
        val candidates = fuzzyMatches(key).filter { match ->
            val terms2 = match.word.text.split(' ')
            // With "big" known, "big dgo" keeps "big dog" but drops "bag dog".
            terms2.size == terms.size && terms.indices.all { terms[it] == terms2[it] || !knows(terms[it]) }
        }
        val leader = candidates.firstOrNull() ?: return null
        val tied = candidates.takeWhile { it.distance == leader.distance }
        // Auto-correction needs exactly one tied candidate with rank 12000 or better, and it must
        // be the leader.
        val trustedId = tied
            .filter { it.word.rank <= 12000 }
            .takeIf { it.size == 1 }
            ?.single()
            ?.word
            ?.takeIf { it == leader.word }

        // Distance 1 needs at least four characters and distance 2 at least eight.
        if (trustedId != null && key.length >= if (leader.distance == 1) 4 else 8) {
            return SearchSpelling(input, listOf(trustedId.text), automatic = true)
        }
        // Otherwise up to three choices within one edit of the leader, offered only when there are
        // at least two.
        return candidates
            .takeWhile { it.distance <= leader.distance + 1 }
            .take(3)
            .takeIf { it.size >= 2 }
            ?.let {
                SearchSpelling(input, it.map { match -> match.word.text }, automatic = false)
            }
    }

    private fun knows(key: String): Boolean =
        key in byText || key in ProtectedColloquialisms || stems(key).any(byText::containsKey)

    private fun prefixMatches(query: String): List<SearchWord> {
        var node = prefixes
        for (ch in query) {
            node = node.children[ch] ?: return emptyList()
        }
        return node.best
    }

    private fun joinedMatches(query: String): List<SearchWord> =
        if (' ' in query) emptyList() else phrasesJoined[query].orEmpty()

    private fun fuzzyMatches(query: String): List<SpellingMatch> {
        // Only queries of 2 to 48 characters are searched.
        if (query.length !in 2 until 49) {
            return emptyList()
        }
        // "cta" allows one edit and "recieve" two.
        val radius = if (query.length <= 4) 1 else 2
        val seen = HashSet<String>()
        val out = mutableListOf<SpellingMatch>()
        val distance = EditDistance(query, radius)
        deletionKeys(query.take(7), radius).forEach { delete ->
            deletes[delete].orEmpty().forEach { word ->
                if (kotlin.math.abs(word.text.length - query.length) <= radius && seen.add(word.text)) {
                    val d = distance.to(word.text)
                    if (d <= radius) out += SpellingMatch(word, d)
                }
            }
        }
        return out.sortedWith(compareBy(SpellingMatch::distance, { it.word.rank }, { it.word.text }))
    }

    private data class SpellingMatch(val word: SearchWord, val distance: Int)

    private class TrieNode {
        val children = HashMap<Char, TrieNode>()
        val best = ArrayList<SearchWord>(2)
    }

    companion object {
        fun read(reader: BufferedReader): SearchDictionary {
            val entries = reader.useLines { lines ->
                lines.mapNotNull { line ->
                    val fields = line.split('\t', limit = 3)
                    // Lines read rank, tab, text, tab, gloss; lines without an integer rank or
                    // text are dropped, and the limit keeps later tabs inside the gloss.
                    val rank = fields.firstOrNull()?.toIntOrNull() ?: return@mapNotNull null
                    val text = fields.getOrNull(1) ?: return@mapNotNull null
                    SearchWord(text, fields.getOrElse(2) { "" }, rank)
                }.toList()
            }
            return SearchDictionary(entries)
        }
    }
}
