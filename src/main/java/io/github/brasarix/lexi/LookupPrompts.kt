package io.github.brasarix.lexi

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Stored results and provider answers may carry keys this version doesn't declare. */
internal val lexiJson = Json { ignoreUnknownKeys = true }

private const val Segments = """[{"text": "string", "query": "string | null", "is_phrase": "boolean"}]"""
private const val Examples = """[{"en": "string", "zh": "string", "scene": "string", "tts_text": "string", "clickable_segments": $Segments}]"""
private const val Companions = """[{"en": "string", "phonetic": "string", "zh": "string", "relation_zh": "string"}]"""

private fun wordSchema(type: String, chinese: Boolean) = """{
"query_type": "$type", "word": "string", "syllables": "string | null", "pos_tags": ["string"],
"frequency_level": "Very common | Common | Academic", "cefr_level": "string", "phonetics": {"us": "string", "uk": "string"},
"core_image": {"zh": "string", "en": "string"}, "grammar_skeleton": ["string"],
"definitions": [{"pos": "string", "en": "string", "zh": "string"}],
"collocations": [{"phrase": "string", "meaning_zh": "string", "example_en": "string", "example_zh": "string", "tts_text": "string", "clickable_segments": $Segments}],
"context_examples": $Examples,
"synonyms": [{"word": "string", "difference_zh": "string", "contrast_example": "string"}],
"etymology_network": {"root_analysis_zh": "string", "related_words": [{"word": "string", "pos": "string", "zh": "string"}]},
"chinglish_warnings": [{"mistake": "string", "correction": "string", "reason_zh": "string"}],
"review_card_summary": {"recognition_front_example_en": "string", "recognition_front_example_zh": "string", "expression_cloze_en": "string", "back_quick_tip_zh": "string", "recognition_example_segments": $Segments, "expression_front_prompt_zh": "string", "expression_cloze_answer_en": "string"},
"tts_text": "string", "word_segments": $Segments, "context_adaptation_note": "string | null", "scene_companions": $Companions""" +
    if (chinese) """,
"source_zh": "string", "sub_type": "zh_vocab | zh_idiom",
"english_equivalents": [{"en": "string", "phonetic_us": "string", "phonetic_uk": "string", "pos": "string", "usage_label_zh": "string", "nuance_zh": "string"}]}""" else "}"

/** The field-type template of each query_type, as the decoders in LookupAnalysis.kt check them. */
internal val lookupSchemas: JsonObject = lexiJson.parseToJsonElement(
    """{
"word": ${wordSchema("word", false)},
"phrase": ${wordSchema("phrase", false)},
"zh_term": ${wordSchema("zh_term", true)},
"zh_sentence": {
"query_type": "zh_sentence", "source_zh": "string", "scene_tags": ["string"],
"primary_translation": {"en": "string", "tone": "string", "explanation_zh": "string", "tts_text": "string", "clickable_segments": $Segments},
"alternative_translations": [{"tone": "string", "en": "string", "note_zh": "string", "tts_text": "string", "clickable_segments": $Segments}],
"sentence_skeletons": [{"pattern": "string", "meaning_zh": "string"}],
"key_chunks": [{"chunk": "string", "meaning_zh": "string", "usage_note_zh": "string"}],
"chinglish_pitfall": {"bad_translation": "string", "reason_zh": "string"},
"review_card": {"front_hints": ["string"], "back_key_takeaway_zh": "string"},
"context_adaptation_note": "string | null", "scene_companions": $Companions, "usage_note_en": "string", "context_examples": $Examples},
"en_sentence": {
"query_type": "en_sentence", "source_en": "string", "tts_text": "string", "source_segments": $Segments,
"context_adaptation_note": "string | null", "natural_translation_zh": "string", "tone_and_scene": "string", "grammar_breakdown_zh": "string",
"sentence_skeletons": [{"pattern": "string", "meaning_zh": "string"}],
"key_chunks": [{"chunk": "string", "in_sentence": "string", "meaning_zh": "string", "usage_note_zh": "string"}],
"review_card": {"expression_front_hints": ["string"], "back_key_takeaway_zh": "string"},
"scene_companions": $Companions, "usage_note_en": "string", "context_examples": $Examples,
"typos": [{"original": "string", "suggestion": "string", "reason": "string"}]}
}""",
) as JsonObject

private val LookupFormat.queryTypes: List<String>
    get() = when (this) {
        LookupFormat.WORD -> listOf("word", "phrase", "zh_term")
        LookupFormat.TRANSLATION -> listOf("zh_sentence")
        LookupFormat.ENGLISH_SENTENCE -> listOf("en_sentence")
        LookupFormat.MIXED -> lookupSchemas.keys.toList()
    }

private fun templates(types: List<String>): String =
    lexiJson.encodeToString(JsonObject.serializer(), buildJsonObject { types.forEach { put(it, lookupSchemas.getValue(it)) } })

private const val Rules = """你是 Lexi，一位为中文母语者讲解英语的老师。只输出一个 JSON 对象，不要 Markdown 或其他文字。
模板中 "string" 表示字符串，"boolean" 表示 true 或 false，"string | null" 表示字符串或 JSON null，"a | b" 表示只能取其中一个值，单元素数组表示由该元素类型组成的数组（可以为空），对象必须包含模板中的全部字段。
英文单词或短语用 word（多词固定表达用 phrase），中文词语用 zh_term，中文句子用 zh_sentence，英文句子用 en_sentence。
source_zh、source_en 必须与查询 query 逐字相同；word 是所查的词或短语（zh_term 时为该中文词语）。definitions 至少一项，且 en 与 zh 都不为空。
clickable_segments 等分段必须按顺序拼回原文本；query 为该片段要查的词或 null，is_phrase 标记多词短语。
有 user_context 时结合它讲解，并写入 context_adaptation_note；否则 context_adaptation_note 为 null。
找不到这个词或表达时，只输出 {"error": "no_match"}。"""

/** The system prompt of a text lookup: the rules and the templates its format may answer with. */
internal val LookupFormat.systemPrompt: String
    get() = "$Rules\n按查询选择一个 query_type，并严格按它的模板输出。模板（JSON）：\n${templates(queryTypes)}"

/** The system prompt of a photo lookup: read the text, then analyse it as a text lookup. */
internal val visionSystemPrompt: String
    get() = """$Rules
用户发来一张图片：先识别框选区域中的文字，再分析它。输出 {"extracted_text": "识别出的文字", "detected_type": "word_or_phrase | zh_sentence | en_sentence", "payload": 按 query_type 模板写成的分析对象}，此时 query 即 extracted_text。
图中没有清晰文字时，只输出 {"error": "unreadable"}。模板（JSON）：
${templates(lookupSchemas.keys.toList())}"""
