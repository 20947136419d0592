/*
 * Classifies lookup text into a LookupFormat, then decodes a model's JSON analysis into an
 * Explanation. decodeAnalysis reads query_type and picks the schema from lookupSchemas. It checks
 * that type against the expected format and the input's script, and keeps only the fields that fit
 * the schema. One of three decoders then repairs optional parts before the final decode with
 * lexiJson. Speech text falls back to the English text, segment lists are dropped unless they
 * rebuild their text, and review cards are rebuilt. decodeVisionAnalysis feeds an image-extraction
 * response through the same path with a format forced by detected_type.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Matches one Han-script character; format counts Han characters by matching each character
 * against it.
 */
private val Han = Regex("\\p{sc=Han}")
private val Latin = Regex("\\p{sc=Latin}")
/**
 * Matches a leading subject word, optionally contracted as in "they're", followed by whitespace; a
 * hit makes multi-word English a sentence.
 */
private val EnglishSubject = Regex("^(?:I|you|he|she|it|we|they|there|this|that)(?:['\u2019](?:m|re|s|ve|d|ll))?\\s", RegexOption.IGNORE_CASE)
private val EnglishWords = Regex("\\s+")
/**
 * A two-word English input ending in one of these, such as "give up", is treated as a single
 * phrasal word.
 */
private val PhrasalParticles = setOf("away", "back", "by", "down", "for", "in", "into", "off", "on", "out", "over", "through", "to", "up", "with")
/**
 * Chinese that starts with one of the listed openings and has at least two more characters after
 * it counts as a clause rather than a term.
 */
private val ChineseClause = Regex("^(?:我[们想要会能该在把被没不已今天]?|你[们想要会能在没不]?|他[们想要会能在没不]?|她[们想要会能在没不]?|请|如何|怎么|能否|可以|今天|昨天|明天).{2,}")
/**
 * Letters optionally joined by apostrophes or hyphens, such as "don't" or "well-known"; used both
 * to collect source words and to vet typo suggestions.
 */
private val SpellingToken = Regex("[a-zA-Z]+(?:['\u2019-][a-zA-Z]+)*")

// Segments are usable only when they rebuild the text exactly.
fun List<EnglishSegment>.recreate(text: String): Boolean =
    text.isNotBlank() && joinToString("") { it.text } == text && all { segment ->
        segment.text.isNotEmpty() &&
            if (segment.query != null) segment.text.isNotBlank() && LookupInput(segment.query, text).isValid()
            else !segment.isPhrase
    }

fun String.containsHan(): Boolean = Han.containsMatchIn(this)

/**
 * Text mixing Han and Latin is always MIXED; Chinese and English each get their own cascade below,
 * and the first matching rule wins.
 */
val LookupInput.format: LookupFormat
    get() {
        val chinese = text.containsHan()
        val english = Latin.containsMatchIn(text)
        if (chinese && english) return LookupFormat.MIXED
        if (chinese) {
            if (text.isKnownChineseExpression()) return LookupFormat.WORD
            // With no sentence-ending mark and no clause opening, Chinese is a term or short
            // phrase; otherwise it falls through to TRANSLATION.
            if (text.none { it in "。！？!?" } && !ChineseClause.containsMatchIn(text)) {
                // At most four Han characters and no clause separators gives WORD, as for a
                // four-character idiom; a fifth character or any comma-like mark gives MIXED.
                return if (text.none { it in "；，、;" } && text.count { it.toString().matches(Han) } <= 4) LookupFormat.WORD else LookupFormat.MIXED
            }
            return LookupFormat.TRANSLATION
        }
        // Whitespace runs split the trimmed text, so "give up" counts as 2 words and "  apple " as
        // 1.
        val normalized = text.trim()
        val wordCount = normalized.split(EnglishWords).size
        if (wordCount == 1) return LookupFormat.WORD
        // Sentence punctuation or a leading subject is checked before the phrasal rule, so "it up"
        // becomes ENGLISH_SENTENCE, not WORD.
        if (text.last() in ".!?" || EnglishSubject.containsMatchIn(text)) return LookupFormat.ENGLISH_SENTENCE
        // Any other multi-word English without sentence signs falls through to MIXED.
        if (wordCount == 2 && normalized.split(EnglishWords).last().lowercase() in PhrasalParticles) return LookupFormat.WORD
        return LookupFormat.MIXED
    }

/**
 * A top-level value that is not an object fails with path "JSON".
 */
fun LookupInput.decodeAnalysis(json: String): Explanation =
    decodeAnalysis(lexiJson.parseToJsonElement(json) as? JsonObject ?: throw invalidAnalysis())

/**
 * expectedFormat defaults to the input's own format. exactSource is false only for MIXED text
 * holding both Han and Latin, where the response's source text may differ from the input.
 */
fun LookupInput.decodeAnalysis(
    payload: JsonObject,
    expectedFormat: LookupFormat = format,
    exactSource: Boolean = !(expectedFormat == LookupFormat.MIXED && text.containsHan() && text.contains(Latin))
): Explanation {
    // The "no_match" error becomes a user-facing LookupFailure before any schema check.
    if (payload.text("error") == "no_match") {
        throw LookupFailure("没有找到这个词或表达。可以检查拼写，或补充出现它的上下文再试。", "No match found for this expression. Check the spelling or try adding context.")
    }
    val type = (payload["query_type"] as? JsonPrimitive)?.content ?: throw AnalysisFormatFailure("query_type")
    // A type missing from lookupSchemas fails the same way as a missing query_type.
    val schema = lookupSchemas[type] as JsonObject? ?: throw AnalysisFormatFailure("query_type")
    // Any other known type decodes as WORD, so non-Chinese term types also go through decodeWord.
    val actualFormat = when (type) {
        "zh_term" -> LookupFormat.WORD
        "zh_sentence" -> LookupFormat.TRANSLATION
        "en_sentence" -> LookupFormat.ENGLISH_SENTENCE
        else -> LookupFormat.WORD
    }
    // A non-MIXED expected format must equal the response's format. With exactSource, Chinese
    // types must match Han in the input: "apple" answered as "zh_term" fails even though both are
    // WORD.
    if ((expectedFormat != LookupFormat.MIXED && expectedFormat != actualFormat) || (exactSource && type in setOf("zh_term", "zh_sentence") != text.containsHan())) {
        throw AnalysisFormatFailure("query_type")
    }
    // Undeclared or mistyped fields are dropped here. The decoders then overwrite some entries of
    // this map before the final decode.
    val fields = payload.compatibleFields(schema).toMutableMap<String, JsonElement>()
    val explanation = when (actualFormat) {
        LookupFormat.WORD -> decodeWord(payload, schema, fields, type).toExplanation()
        LookupFormat.TRANSLATION -> decodeChineseSentence(payload, schema, fields).toExplanation()
        LookupFormat.ENGLISH_SENTENCE -> decodeEnglishSentence(payload, schema, fields).toExplanation()
        // actualFormat is only ever one of the three single formats, so this branch is not taken.
        LookupFormat.MIXED -> error("A response must use a single schema.")
    }
    // decodeWord sets sourceZh only for zh_term, so English term results leave source null and
    // skip the equality check.
    val source = explanation.englishSentence?.sourceEn ?: explanation.translation?.sourceZh ?: explanation.wordAnalysis?.sourceZh
    if (exactSource && source != null && source != text) {
        throw AnalysisFormatFailure(if (type in setOf("zh_term", "zh_sentence")) "source_zh" else "source_en")
    }
    return explanation.copy(analysisPayload = payload, analysisSchemaVersion = LookupSchemaVersion)
}

/**
 * Requires a non-blank "word" and a non-empty schema-valid definitions array. review_card_summary
 * is replaced by its filtered form, an empty object when absent, before the strict decode.
 */
private fun LookupInput.decodeWord(payload: JsonObject, schema: JsonObject, fields: MutableMap<String, JsonElement>, type: String): WordAnalysis {
    val source = payload.requiredText("word")
    if ((fields["definitions"] as? JsonArray).isNullOrEmpty()) throw AnalysisFormatFailure("definitions")
    fields["review_card_summary"] = payload.optionalObject("review_card_summary", schema)
    val strict = lexiJson.decodeFromJsonElement(WordAnalysis.serializer(), JsonObject(fields))
    strict.invalidField()?.let { throw AnalysisFormatFailure(it) }
    val isChineseTerm = type == "zh_term"
    // Keeps at most three equivalents that are valid lookups without Han, deduplicated
    // case-insensitively with the first occurrence kept.
    val validEnglishEquivalents = strict.englishEquivalents.filter { item ->
        LookupInput(item.en).isValid() && !item.en.containsHan()
    }.distinctBy { it.en.lowercase() }.take(3)
    val equivalents = when {
        !isChineseTerm -> emptyList()
        // For a Chinese term without a usable equivalent, the response's own word, phonetics and
        // first POS tag become the only equivalent.
        validEnglishEquivalents.isEmpty() -> listOf(
            EnglishEquivalent(
                source,
                strict.phonetics.us,
                strict.phonetics.uk,
                strict.posTags.firstOrNull().orEmpty()
            )
        )
        else -> validEnglishEquivalents
    }
    // The first equivalent for Chinese terms, otherwise the word itself; it is shown as the word
    // and used as the cloze target.
    val displayEn = equivalents.firstOrNull()?.en ?: source
    val contextExamples = strict.contextExamples.map { item ->
        item.copy(ttsText = item.ttsText.ifBlank { item.en }, clickableSegments = item.clickableSegments.alignedWith(item.en))
    }
    val repairedExample = contextExamples.firstOrNull()
    val summary = strict.reviewCardSummary
    // The summary's example is used only when both its English and Chinese are present; otherwise
    // the first repaired context example, or empty text.
    val hasStructuredExample = summary.recognitionFrontExampleEn.isNotBlank() && summary.recognitionFrontExampleZh.isNotBlank()
    val recognitionExample = if (hasStructuredExample) summary.recognitionFrontExampleEn else repairedExample?.en.orEmpty()
    val recognitionExampleZh = if (hasStructuredExample) summary.recognitionFrontExampleZh else repairedExample?.zh.orEmpty()
    val recognitionSegments = if (hasStructuredExample) summary.recognitionExampleSegments.alignedWith(recognitionExample) else repairedExample?.clickableSegments.orEmpty()
    // Finds displayEn as a whole word, ignoring case: "give up" matches in "Don't give up now" but
    // not inside "giveupx".
    val blankMatch = Regex("(?<![\\p{L}\\p{N}])${Regex.escape(displayEn)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).find(recognitionExample)
    // Without an aligned cloze, the cloze becomes the example with the match replaced: "Don't ___
    // now", answered by the full sentence; both are empty when nothing matched.
    val hasAlignedCloze = summary.hasAlignedCloze()
    // The response's ttsText is spoken only when the shown word is the response's own word; a
    // Chinese term shown through an equivalent speaks that equivalent.
    val pronunciation = if (displayEn == source && strict.ttsText.isNotBlank()) strict.ttsText else displayEn
    val wordSegments = strict.wordSegments.alignedWith(displayEn)
    val collocations = strict.collocations.map { item ->
        item.copy(ttsText = item.ttsText.ifBlank { item.exampleEn }, clickableSegments = item.clickableSegments.alignedWith(item.exampleEn))
    }
    // Blank Chinese prompts fall back to the first definition's Chinese, which exists because
    // definitions were required above. sourceZh falls back to the input text, and chineseSubType
    // survives only for zh_term with an allowed value.
    return strict.copy(
        word = displayEn,
        collocations = collocations,
        contextExamples = contextExamples,
        reviewCardSummary = summary.copy(
            recognitionFrontExampleEn = recognitionExample,
            recognitionFrontExampleZh = recognitionExampleZh,
            expressionClozeEn = if (hasAlignedCloze) summary.expressionClozeEn else blankMatch?.let { recognitionExample.replaceRange(it.range, "___") }.orEmpty(),
            backQuickTipZh = summary.backQuickTipZh.ifBlank { strict.definitions.first().zh },
            recognitionExampleSegments = recognitionSegments,
            expressionFrontPromptZh = summary.expressionFrontPromptZh.ifBlank { strict.definitions.first().zh },
            expressionClozeAnswerEn = if (hasAlignedCloze) summary.expressionClozeAnswerEn else blankMatch?.let { recognitionExample }.orEmpty()
        ),
        ttsText = pronunciation,
        wordSegments = wordSegments,
        contextAdaptationNote = usableContext(strict.contextAdaptationNote),
        sceneCompanions = strict.sceneCompanions.usable(),
        sourceZh = if (isChineseTerm) strict.sourceZh?.ifBlank { null } ?: text else null,
        englishEquivalents = equivalents,
        chineseSubType = strict.chineseSubType?.takeIf { isChineseTerm && it in setOf("zh_vocab", "zh_idiom") }
    )
}

/**
 * Requires source_zh and primary_translation.en, then rebuilds the primary translation and review
 * card. Both go back into fields so the final decode uses the repaired objects.
 */
private fun LookupInput.decodeChineseSentence(payload: JsonObject, schema: JsonObject, fields: MutableMap<String, JsonElement>): TranslationAnalysis {
    val source = payload.requiredText("source_zh")
    // A missing or non-object primary_translation reports the same path as a missing English
    // translation.
    val primary = payload["primary_translation"] as? JsonObject ?: throw AnalysisFormatFailure("primary_translation.en")
    val translation = primary.requiredText("en", "primary_translation.en")
    val primaryAnalysis = lexiJson.decodeFromJsonElement(
        PrimaryTranslation.serializer(),
        payload.optionalObject("primary_translation", schema)
    )
    val repairedPrimary = primaryAnalysis.copy(
        ttsText = primaryAnalysis.ttsText.ifBlank { translation },
        clickableSegments = primaryAnalysis.clickableSegments.alignedWith(translation)
    )
    // Only hints and the takeaway come from the response's review card; the takeaway falls back to
    // the primary explanation.
    val repairedSummary = payload.optionalObject("review_card", schema).let { repaired ->
        TranslationReviewSummary(
            source,
            repaired.hints("front_hints"),
            repaired.text("back_key_takeaway_zh").ifBlank { primaryAnalysis.explanationZh },
            translation,
            repairedPrimary.ttsText,
            repairedPrimary.clickableSegments
        )
    }
    fields["primary_translation"] = lexiJson.encodeToJsonElement(PrimaryTranslation.serializer(), repairedPrimary)
    fields["review_card"] = lexiJson.encodeToJsonElement(TranslationReviewSummary.serializer(), repairedSummary)
    val analysis = lexiJson.decodeFromJsonElement(TranslationAnalysis.serializer(), JsonObject(fields))
    return analysis.copy(
        contextAdaptationNote = usableContext(analysis.contextAdaptationNote),
        sceneCompanions = analysis.sceneCompanions.usable(),
        alternativeTranslations = analysis.alternativeTranslations.map { item ->
            item.copy(ttsText = item.ttsText.ifBlank { item.en }, clickableSegments = item.clickableSegments.alignedWith(item.en))
        }
    )
}

/**
 * Requires source_en and natural_translation_zh; the review card is rebuilt mostly from these two
 * values, keeping only the response's hints and takeaway.
 */
private fun LookupInput.decodeEnglishSentence(
    payload: JsonObject,
    schema: JsonObject,
    fields: MutableMap<String, JsonElement>
): EnglishSentenceAnalysis {
    val source = payload.requiredText("source_en")
    val translation = payload.requiredText("natural_translation_zh")
    // A blank takeaway falls back to the payload's grammar_breakdown_zh.
    val repairedReview = payload.optionalObject("review_card", schema).let { repaired ->
        EnglishSentenceReview(
            source,
            translation,
            translation,
            repaired.hints("expression_front_hints"),
            source,
            repaired.text("back_key_takeaway_zh").ifBlank { payload.text("grammar_breakdown_zh") }
        )
    }
    fields["review_card"] = lexiJson.encodeToJsonElement(EnglishSentenceReview.serializer(), repairedReview)
    // Typos are left out of the decode and rebuilt from the raw payload by sentenceTypos, which
    // checks each one against the source.
    fields.remove("typos")
    val analysis = lexiJson.decodeFromJsonElement(EnglishSentenceAnalysis.serializer(), JsonObject(fields))
    return analysis.copy(
        ttsText = analysis.ttsText.ifBlank { source },
        sourceSegments = analysis.sourceSegments.alignedWith(source),
        contextAdaptationNote = usableContext(analysis.contextAdaptationNote),
        sceneCompanions = analysis.sceneCompanions.usable(),
        typos = payload.sentenceTypos(source)
    )
}

/**
 * Keeps typos whose original appears as a token in the source, compared by searchKey, and caps the
 * reason at 120 characters. Results are deduplicated by the original's key and capped at 8.
 */
private fun JsonObject.sentenceTypos(source: String): List<SentenceTypo> {
    val sourceWords = SpellingToken.findAll(source).map { it.value.searchKey() }.toSet()
    return (get("typos") as? JsonArray).orEmpty().asSequence().mapNotNull { item ->
        val value = item as? JsonObject ?: return@mapNotNull null
        val original = value.text("original").trim()
        val suggestion = value.text("suggestion").trim()
        val key = original.searchKey()
        // Rejects protected colloquialisms, no-op suggestions, and overlong or blank text. A
        // suggestion must be space-separated spelling tokens, so "receive!" or a double space
        // fails.
        if (
            key !in sourceWords ||
            key in ProtectedColloquialisms ||
            key == suggestion.searchKey() ||
            original.length > 60 ||
            suggestion.isBlank() ||
            suggestion.length > 60 ||
            !suggestion.split(' ').all { SpellingToken.matches(it) }
        ) null else SentenceTypo(original, suggestion, value.text("reason").trim().take(120))
    }.distinctBy { it.original.searchKey() }.take(8).toList()
}

/**
 * Missing keys, null and non-string primitives all give an empty string.
 */
private fun JsonObject.text(key: String): String =
    (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()

/**
 * Blank values or values over 1600 characters fail, reporting the given error path.
 */
private fun JsonObject.requiredText(key: String, error: String = key): String {
    val value = text(key)
    if (value.isBlank() || value.length > 1600) throw AnalysisFormatFailure(error)
    return value
}

/**
 * Missing arrays give an empty list; non-string and blank items are skipped.
 */
private fun JsonObject.hints(key: String): List<String> = (get(key) as? JsonArray).orEmpty().mapNotNull {
    (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(String::isNotBlank)
}

// Keeps only the declared fields whose values match the schema.
private fun JsonObject.compatibleFields(schema: JsonObject): Map<String, JsonElement> =
    filter { (key, value) ->
        val expected = schema[key]
        // Keys absent from the schema are dropped silently, and a key is kept only if its value
        // passes compatibleWith with the key as its path.
        expected != null && value.compatibleWith(expected, key) == null
    }

/**
 * An absent or non-object value gives an empty object. When present, the schema must declare the
 * key as an object, or getValue or the cast throws.
 */
private fun JsonObject.optionalObject(key: String, schema: JsonObject): JsonObject =
    (get(key) as? JsonObject)?.compatibleFields(schema.getValue(key) as JsonObject).orEmpty().let(::JsonObject)

/**
 * Segments are all dropped, never trimmed, when they fail to rebuild the text.
 */
private fun List<EnglishSegment>.alignedWith(text: String): List<EnglishSegment> =
    takeIf { it.recreate(text) }.orEmpty()

private fun List<SceneCompanion>.usable(): List<SceneCompanion> =
    filter { LookupInput(it.en).isValid() && it.zh.isNotBlank() }

/**
 * Adaptation notes are kept only when the input carried context.
 */
private fun LookupInput.usableContext(note: String?): String? =
    if (context.isBlank() || note.isNullOrBlank()) null else note

// Returns the path of the first schema mismatch, or null when the element matches.
private fun JsonElement.compatibleWith(schema: JsonElement, path: String): String? {
    // Schema shapes mirror the data: objects nest, an array holds one item schema, and a primitive
    // is a type name.
    when (schema) {
        is JsonObject -> {
            val actual = this as? JsonObject ?: return path.ifEmpty { "JSON" }
            schema.forEach { (key, type) ->
                val field = if (path.isEmpty()) key else "$path.$key"
                actual[key]?.compatibleWith(type, field)?.let { return it }
            }
            // Present keys are checked recursively first; then key counts must match, so an object
            // with one field fewer than its schema fails at its own path.
            return if (actual.size == schema.size) null else path.ifEmpty { "JSON" }
        }
        is JsonArray -> {
            // Item paths read like "definitions[0].zh". An empty array passes, and single()
            // requires exactly one item schema.
            val actual = this as? JsonArray ?: return path.ifEmpty { "JSON" }
            actual.forEachIndexed { index, item ->
                item.compatibleWith(schema.single(), "$path[$index]")?.let { return it }
            }
            return null
        }
        is JsonPrimitive -> {
            // "string", "boolean" and "string | null" are types, and booleans must be unquoted.
            // Any other text lists allowed strings, so "x | y" accepts only "x" or "y".
            val expected = schema.content
            val valid = when (expected) {
                "string" -> this is JsonPrimitive && isString
                "boolean" -> this is JsonPrimitive && !isString && booleanOrNull != null
                "string | null" -> this == JsonNull || this is JsonPrimitive && isString
                else -> this is JsonPrimitive && isString && content in expected.split(" | ")
            }
            return if (valid) null else path.ifEmpty { "JSON" }
        }
    }
}

/**
 * Image-extraction responses must be exactly extracted_text, detected_type and payload, unless
 * they carry the "unreadable" error.
 */
fun decodeVisionAnalysis(json: String, context: String): LookupResult {
    val payload = lexiJson.parseToJsonElement(json) as? JsonObject ?: throw invalidAnalysis()
    if (payload["error"] == JsonPrimitive("unreadable")) {
        throw LookupFailure("未识别到清晰文字，请重新框选", "No clear text found. Adjust the selection and try again.")
    }
    if (payload.keys != setOf("extracted_text", "detected_type", "payload")) throw invalidAnalysis()
    val vision = lexiJson.decodeFromJsonElement(VisionAnalysis.serializer(), payload)
    val format = when (vision.detectedType) {
        "zh_sentence" -> LookupFormat.TRANSLATION
        "en_sentence" -> LookupFormat.ENGLISH_SENTENCE
        "word_or_phrase" -> LookupFormat.WORD
        else -> throw invalidAnalysis()
    }
    // The extracted text is normalized with the context and must form a valid lookup.
    val input = LookupInput(vision.extractedText, context).normalized()
    if (!input.isValid()) throw invalidAnalysis()
    // Decoding uses the raw extracted text with the normalized context and forces the detected
    // format. Because that format is never MIXED, the response's source must equal the extracted
    // text.
    return LookupResult(input, LookupInput(vision.extractedText, input.context).decodeAnalysis(vision.payload, format))
}

private fun invalidAnalysis() = AnalysisFormatFailure("JSON")
