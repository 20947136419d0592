/*
 * Holds one word analysis decoded from JSON with snake_case keys; every field except word and
 * definitions has a default, so sparse payloads still decode. invalidField reports the first
 * failing check and isValid only wraps it. toExplanation turns the record into an Explanation and
 * reads the first definition, so it needs a record that passed validation.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordAnalysis(
    val word: String,
    val syllables: String? = null,
    @SerialName("pos_tags") val posTags: List<String> = emptyList(),
    @SerialName("frequency_level") val frequencyLevel: String = "",
    @SerialName("cefr_level") val cefrLevel: String = "",
    val phonetics: Phonetics = Phonetics("", ""),
    @SerialName("core_image")
    val coreImage: CoreImage = CoreImage("", ""),
    @SerialName("grammar_skeleton")
    val grammarSkeleton: List<String> = emptyList(),
    val definitions: List<Sense>,
    val collocations: List<Collocation> = emptyList(),
    @SerialName("context_examples")
    val contextExamples: List<Example> = emptyList(),
    val synonyms: List<SynonymContrast> = emptyList(),
    @SerialName("etymology_network") val etymologyNetwork: EtymologyNetwork = EtymologyNetwork("", emptyList()),
    @SerialName("chinglish_warnings")
    val chinglishWarnings: List<ChinglishWarning> = emptyList(),
    @SerialName("review_card_summary") val reviewCardSummary: WordReviewSummary = WordReviewSummary(),
    @SerialName("query_type") val queryType: String? = null,
    @SerialName("tts_text") val ttsText: String = "",
    @SerialName("word_segments") val wordSegments: List<EnglishSegment> = emptyList(),
    @SerialName("context_adaptation_note") val contextAdaptationNote: String? = null,
    @SerialName("scene_companions") val sceneCompanions: List<SceneCompanion> = emptyList(),
    @SerialName("source_zh") val sourceZh: String? = null,
    @SerialName("english_equivalents")
    val englishEquivalents: List<EnglishEquivalent> = emptyList(),
    @SerialName("sub_type") val chineseSubType: String? = null,
) {
    internal fun isValid(): Boolean {
        return invalidField() == null
    }

    // Checks run in a fixed order and return the first failing field name. For example, a blank
    // word with empty definitions reports "word", and one sense with a blank en reports
    // "definitions".
    internal fun invalidField(): String? {
        if (word.isBlank()) return "word"
        if (definitions.isEmpty()) return "definitions"
        if (definitions.any { it.zh.isBlank() || it.en.isBlank() }) return "definitions"
        return null
    }

    internal fun toExplanation(): Explanation {
        // Without an explicit query type, a "sentence" tag marks a sentence; otherwise whitespace in the word marks a phrase.
        val contentKind = when {
            // An explicit "word" or "zh_term" wins even when posTags contains "sentence".
            queryType == "word" || queryType == "zh_term" -> ContentKind.WORD
            // The sentence tag is honoured only when queryType is null, so an unknown type such as
            // "other" skips it.
            queryType == null && posTags.any { it.equals("sentence", ignoreCase = true) } -> ContentKind.SENTENCE
            queryType == "phrase" -> ContentKind.PHRASE
            // Any type not matched above falls through to this test, so "other" with word "look
            // up" becomes PHRASE.
            word.any { it.isWhitespace() } -> ContentKind.PHRASE
            else -> ContentKind.WORD
        }
        // definitions.first() throws NoSuchElementException on an empty list, so invalidField
        // should return null before this is called.
        return Explanation(
            intent = LookupIntent.UNDERSTAND,
            kind = contentKind,
            answerEn = word,
            meaningZh = definitions.first().zh,
            usageEn = definitions.first().en,
            senses = definitions,
            examples = contextExamples,
            wordAnalysis = this,
        )
    }
}
