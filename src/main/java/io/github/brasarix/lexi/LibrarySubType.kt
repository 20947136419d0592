/*
 * Library entry categories, each tied to one language and serialized under the same snake-case
 * names that classifyEntry checks for chineseSubType.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LibrarySubType(val language: LibraryLanguage, val zh: String, val en: String) {
    @SerialName("word") WORD(LibraryLanguage.EN, "单词", "Word"),
    @SerialName("phrase") PHRASE(LibraryLanguage.EN, "短语", "Phrase"),
    @SerialName("sentence") SENTENCE(LibraryLanguage.EN, "句子", "Sentence"),
    @SerialName("zh_vocab") ZH_VOCAB(LibraryLanguage.ZH, "词汇", "Vocabulary"),
    @SerialName("zh_idiom") ZH_IDIOM(LibraryLanguage.ZH, "表达", "Expression"),
    @SerialName("zh_sentence") ZH_SENTENCE(LibraryLanguage.ZH, "句子", "Sentence");

    /**
     * Puts the language name first, so ZH_IDIOM gives "中文 · 表达", or "Chinese · Expression" when
     * english is true. SENTENCE and ZH_SENTENCE differ only by this prefix.
     */
    internal fun label(english: Boolean = false): String =
        if (english) "${language.en} · $en" else "${language.zh} · $zh"
}
