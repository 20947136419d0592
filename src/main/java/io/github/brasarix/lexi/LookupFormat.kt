/*
 * Lists four lookup formats: word, translation, English sentence, or mixed.
 */
package io.github.brasarix.lexi

enum class LookupFormat {
    WORD,
    TRANSLATION,
    ENGLISH_SENTENCE,
    MIXED
}
