/*
 * A serializable lookup result that holds an English answer, a Chinese meaning, usage notes and
 * optional detailed analyses, and exposes derived companions and a validity check over them.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field after usageEn has a default, so serialized results that lack those keys still
 * decode.
 */
@Serializable
data class Explanation(
    val intent: LookupIntent,
    val kind: ContentKind,
    val answerEn: String,
    val meaningZh: String,
    val usageEn: String,
    val tag: String = "",
    val ipa: String = "",
    val senses: List<Sense> = emptyList(),
    val examples: List<Example> = emptyList(),
    val alternatives: List<Alternative> = emptyList(),
    val partOfSpeech: String = "",
    val frequency: String = "",
    val cefr: String = "",
    val syllables: String = "",
    val ipaUs: String = "",
    val ipaUk: String = "",
    val grammar: String = "",
    val imagery: String = "",
    val collocations: List<Alternative> = emptyList(),
    val synonymNotes: List<Alternative> = emptyList(),
    val etymology: String = "",
    val memoryNetwork: String = "",
    val pitfalls: String = "",
    val wordAnalysis: WordAnalysis? = null,
    val translation: TranslationAnalysis? = null,
    val englishSentence: EnglishSentenceAnalysis? = null,
    val analysisPayload: JsonObject? = null,
    val analysisSchemaVersion: Int? = null
) {
    /** The schema version of the analysis; results from before versioning count as 0. */
    val analysisVersion: Int get() = analysisSchemaVersion ?: 0

    /**
     * Takes the first non-null companion list from wordAnalysis, then translation, then
     * englishSentence; if all three give null, the result is an empty list.
     */
    val sceneCompanions: List<SceneCompanion>
        get() = wordAnalysis?.sceneCompanions ?: translation?.sceneCompanions ?: englishSentence?.sceneCompanions.orEmpty()

    /**
     * An absent analysis passes, because null compared with false is not false; only a present
     * analysis that reports invalid fails the check.
     */
    internal fun isValid(): Boolean = answerEn.isNotBlank() && wordAnalysis?.isValid() != false &&
        translation?.isValid() != false && englishSentence?.isValid != false
}
