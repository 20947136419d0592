/*
 * Sorts a lookup into a library subtype and builds a Chinese headword and a list of English
 * equivalents for a result, falling back field by field when the word analysis is missing or
 * blank. classifyEntry sends Chinese-looking entries to vocabulary, expression or sentence,
 * checking labels and then a fixed list of common idioms.
 */
package io.github.brasarix.lexi

fun classifyEntry(input: LookupInput, answer: Explanation): LibrarySubType {
    val wordAnalysis = answer.wordAnalysis
    // Any one of these four signals puts the entry on the Chinese side, even an English query
    // whose answer contains Han text.
    return if (answer.translation != null || wordAnalysis?.queryType == "zh_term" || input.text.containsHan() || answer.answerEn.containsHan()) {
        // A translation always leads to ZH_SENTENCE. Without one, the only other route there is a
        // SENTENCE kind that is not a zh_term.
        if (answer.translation == null && (wordAnalysis?.queryType == "zh_term" || answer.kind != ContentKind.SENTENCE)) {
            when (wordAnalysis?.chineseSubType) {
                "zh_idiom" -> LibrarySubType.ZH_IDIOM
                "zh_vocab" -> LibrarySubType.ZH_VOCAB
                else -> {
                    val evidence = wordAnalysis?.posTags.orEmpty() +
                        answer.partOfSpeech +
                        answer.tag +
                        answer.senses.map { it.pos }
                    // Example: "守株待兔" with no subtype and no label still becomes ZH_IDIOM through
                    // the fixed list.
                    if (evidence.any { ChineseExpressionLabel.containsMatchIn(it) } ||
                        input.text.isKnownChineseExpression()
                    ) {
                        LibrarySubType.ZH_IDIOM
                    } else {
                        LibrarySubType.ZH_VOCAB
                    }
                }
            }
        } else {
            LibrarySubType.ZH_SENTENCE
        }
    } else {
        when {
            // The analysis query type wins over answer.kind, and anything left unmatched falls to
            // SENTENCE.
            wordAnalysis?.queryType == "word" -> LibrarySubType.WORD
            wordAnalysis?.queryType == "phrase" -> LibrarySubType.PHRASE
            answer.kind == ContentKind.WORD -> LibrarySubType.WORD
            answer.kind == ContentKind.PHRASE -> LibrarySubType.PHRASE
            else -> LibrarySubType.SENTENCE
        }
    }
}

val LookupResult.chineseHeadword: String
    get() = explanation.wordAnalysis?.sourceZh?.takeIf(String::isNotBlank)
        ?: explanation.translation?.sourceZh
        ?: input.text

/**
 * With no analysis equivalents, builds a single one from the answer. The US phonetic tries the
 * analysis first, then ipaUs, then ipa.
 */
val LookupResult.englishEquivalents: List<EnglishEquivalent>
    get() = explanation.wordAnalysis?.englishEquivalents?.takeIf { it.isNotEmpty() } ?: listOf(
        EnglishEquivalent(
            en = explanation.answerEn,
            phoneticUs = explanation.wordAnalysis?.phonetics?.us?.takeIf { it.isNotBlank() }
                ?: explanation.ipaUs.ifBlank { explanation.ipa },
            phoneticUk = explanation.wordAnalysis?.phonetics?.uk?.takeIf { it.isNotBlank() }
                ?: explanation.ipaUk,
            pos = explanation.wordAnalysis?.posTags?.firstOrNull() ?: explanation.partOfSpeech,
        )
    )

private val ChineseExpressionLabel = Regex(
    "成语|熟语|俗语|惯用语|固定说法|\\bidiom(?:atic)?\\b",
    RegexOption.IGNORE_CASE,
)

/**
 * The match is exact after trimming, so each punctuation form needs its own entry, as the two
 * comma variants show.
 */
fun String.isKnownChineseExpression(): Boolean =
    trim() in CommonChineseExpressions

private val CommonChineseExpressions = setOf(
    "半途而废", "画蛇添足", "守株待兔", "亡羊补牢", "杯弓蛇影",
    "一举两得", "一石二鸟", "滥竽充数", "对牛弹琴", "自相矛盾",
    "一帆风顺", "实事求是", "恍然大悟", "水到渠成", "不知所措",
    "事半功倍", "随心所欲", "莫名其妙", "无能为力", "得不偿失",
    "开门见山", "雪中送炭", "一针见血", "手忙脚乱", "另请高明",
    "走后门", "打圆场", "碰钉子", "我行我素", "说曹操曹操到",
    "说曹操，曹操到", "塞翁失马，焉知非福",
)
