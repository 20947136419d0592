/*
 * Holds one analysis of an English sentence, decoded with kotlinx.serialization from snake_case
 * JSON keys and paired with a Chinese translation. The `isValid` property checks the two core
 * texts, and `toExplanation` turns the analysis into an `Explanation` for sentence understanding.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only queryType, sourceEn, naturalTranslationZh and reviewCard lack defaults, so JSON missing any
 * of them fails to decode; other absent keys become empty strings or lists.
 */
@Serializable
data class EnglishSentenceAnalysis(
    @SerialName("query_type") val queryType: String,
    @SerialName("source_en") val sourceEn: String,
    @SerialName("tts_text") val ttsText: String = "",
    @SerialName("source_segments") val sourceSegments: List<EnglishSegment> = emptyList(),
    @SerialName("context_adaptation_note") val contextAdaptationNote: String? = null,
    @SerialName("natural_translation_zh") val naturalTranslationZh: String,
    @SerialName("tone_and_scene") val toneAndScene: String = "",
    @SerialName("grammar_breakdown_zh") val grammarBreakdownZh: String = "",
    @SerialName("sentence_skeletons") val sentenceSkeletons: List<SentenceSkeleton> = emptyList(),
    @SerialName("key_chunks") val keyChunks: List<EnglishSentenceChunk> = emptyList(),
    @SerialName("review_card") val reviewCard: EnglishSentenceReview,
    @SerialName("scene_companions") val sceneCompanions: List<SceneCompanion> = emptyList(),
    @SerialName("usage_note_en") val usageNoteEn: String = "",
    @SerialName("context_examples") val contextExamples: List<Example> = emptyList(),
    val typos: List<SentenceTypo> = emptyList(),
) {
    /**
     * Decoding accepts blank strings, so a sourceEn of "  " yields false here.
     */
    internal val isValid: Boolean
        get() = sourceEn.isNotBlank() && naturalTranslationZh.isNotBlank()

    /**
     * Fields absent from the JSON map as empty values, and englishSentence keeps this whole
     * analysis for callers needing more.
     */
    internal fun toExplanation(): Explanation =
        Explanation(
            intent = LookupIntent.UNDERSTAND,
            kind = ContentKind.SENTENCE,
            answerEn = sourceEn,
            meaningZh = naturalTranslationZh,
            usageEn = usageNoteEn,
            grammar = grammarBreakdownZh,
            examples = contextExamples,
            englishSentence = this,
        )
}
