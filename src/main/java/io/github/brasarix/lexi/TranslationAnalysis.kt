/*
 * Holds one structured translation analysis decoded from JSON with snake_case keys, and turns it
 * into the general Explanation model. A caller can check it with isValid and then convert it with
 * toExplanation, which passes along the whole object as well as the picked fields.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sourceZh, primaryTranslation and reviewCard have no default, so input missing any of them
 * fails to decode; all other keys may be absent.
 */
@Serializable
data class TranslationAnalysis(
    @SerialName("source_zh")
    val sourceZh: String,
    @SerialName("scene_tags")
    val sceneTags: List<String> = emptyList(),
    @SerialName("primary_translation")
    val primaryTranslation: PrimaryTranslation,
    @SerialName("alternative_translations")
    val alternativeTranslations: List<TranslationVariant> = emptyList(),
    @SerialName("sentence_skeletons")
    val sentenceSkeletons: List<SentenceSkeleton> = emptyList(),
    @SerialName("key_chunks")
    val keyChunks: List<KeyChunk> = emptyList(),
    @SerialName("chinglish_pitfall")
    val chinglishPitfall: TranslationPitfall = TranslationPitfall("", ""),
    @SerialName("review_card")
    val reviewCard: TranslationReviewSummary,
    @SerialName("query_type")
    val queryType: String? = null,
    @SerialName("context_adaptation_note")
    val contextAdaptationNote: String? = null,
    @SerialName("scene_companions")
    val sceneCompanions: List<SceneCompanion> = emptyList(),
    @SerialName("usage_note_en")
    val usageNoteEn: String = "",
    @SerialName("context_examples")
    val contextExamples: List<Example> = emptyList()
) {
    /**
     * Whitespace-only text counts as blank, so " " for either field makes this false; empty lists
     * do not affect it.
     */
    internal fun isValid(): Boolean {
        return sourceZh.isNotBlank() && primaryTranslation.en.isNotBlank()
    }

    // Builds a sentence-level "express" explanation; alternatives are mapped from tone/English pairs.
    internal fun toExplanation(): Explanation = Explanation(
        intent = LookupIntent.EXPRESS,
        kind = ContentKind.SENTENCE,
        answerEn = primaryTranslation.en,
        usageEn = sourceZh,
        meaningZh = primaryTranslation.explanationZh,
        examples = contextExamples,
        alternatives = alternativeTranslations.map {
            // Arguments go by position, tone first and English second; the list keeps the order of
            // alternativeTranslations.
            Alternative(
                it.tone,
                it.en
            )
        },
        translation = this
    )
}
