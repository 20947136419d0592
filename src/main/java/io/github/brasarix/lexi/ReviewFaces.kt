/*
 * Turns a lookup result into the front and back text of a review card. Sources are checked in a
 * fixed order: translation, English sentence, Chinese headword in expression mode, word analysis,
 * then the raw input. The function returns on the first one that applies, so earlier sources
 * shadow later ones. For each source, expressionMode chooses whether the front prompts for English
 * or for meaning. The translation and raw-input cases ignore it.
 */
package io.github.brasarix.lexi

data class ReviewFaces(
    val front: ReviewFace,
    val back: ReviewFace,
)

fun LookupResult.reviewFaces(expressionMode: Boolean): ReviewFaces {
    /**
     * A translation wins even when expressionMode is set, and a blank backAnswerEn falls back to
     * explanation.answerEn.
     */
    explanation.translation?.let { translation ->
        val card = translation.reviewCard
        return ReviewFaces(
            front = ReviewFace(
                title = card.frontPromptZh,
                hints = card.frontHints,
            ),
            back = ReviewFace(
                title = card.backAnswerEn.ifBlank { explanation.answerEn },
                titleSegments = card.backAnswerSegments,
                notes = listOf(card.backKeyTakeawayZh),
            ),
        )
    }

    explanation.englishSentence?.let { sentence ->
        val card = sentence.reviewCard
        // Both modes put sourceSegments on whichever face holds the English, and only recognition
        // mode adds the key-takeaway note.
        return if (expressionMode) {
            ReviewFaces(
                front = ReviewFace(title = card.expressionFrontZh, hints = card.expressionFrontHints),
                back = ReviewFace(title = card.expressionBackEn, titleSegments = sentence.sourceSegments),
            )
        } else {
            ReviewFaces(
                front = ReviewFace(title = card.recognitionFrontEn, titleSegments = sentence.sourceSegments),
                back = ReviewFace(
                    title = card.recognitionBackZh,
                    notes = listOf(card.backKeyTakeawayZh),
                ),
            )
        }
    }

    // 中文词条的表达模式：正面给中文词头，背面给英文对应词及各对应词的用法/差异说明。
    if (expressionMode && langGroup == LibraryLanguage.ZH && subType != LibrarySubType.ZH_SENTENCE) {
        // wordAnalysis may be null here, so both cloze strings fall back to empty instead of
        // failing.
        val wa = explanation.wordAnalysis
        val rv = wa?.reviewCardSummary
        return ReviewFaces(
            // 正面=中文原文；填空答案=英文词/表达
            front = ReviewFace(
                title = chineseHeadword,
                supportingText = rv?.expressionClozeEn.orEmpty(),
            ),
            back = ReviewFace(
                title = englishEquivalents.firstOrNull()?.en ?: explanation.answerEn,
                titleSegments = explanation.headSegments,
                supportingText = rv?.expressionClozeAnswerEn.orEmpty(),
                notes = englishEquivalents.mapIndexedNotNull { index, item ->
                    val parts = listOf(item.usageLabelZh, item.nuanceZh).filter { it.isNotBlank() }
                    // The first equivalent already titles the back, so it gets a note only when it
                    // has a usage label or nuance; later ones always appear, e.g. "go" with nuance
                    // "口语" becomes "go · 口语".
                    if (index == 0 && parts.isEmpty()) null else (listOf(item.en) + parts).joinToString(" · ")
                },
            ),
        )
    }

    explanation.wordAnalysis?.let { word ->
        val card = word.reviewCardSummary
        if (expressionMode) {
            // 没有 expressionClozeAnswerEn 时：用 expressionClozeEn("A___B") 对照例句 recognitionFrontExampleEn 取出中间部分；
            // 对不上时为空串。
            val cloze = card.expressionClozeAnswerEn.ifBlank {
                val parts = card.expressionClozeEn.split("___")
                val front = card.recognitionFrontExampleEn
                // Example: cloze "take ___ of" and example "take care of" split into "take " and "
                // of"; since 12 > 5 + 3, substring(5, 9) gives "care", while no blank, two blanks
                // or an empty middle give "".
                if (parts.size == 2 && front.startsWith(parts.first()) && front.endsWith(parts.last()) &&
                    front.length > parts.first().length + parts.last().length
                ) {
                    front.substring(parts.first().length, front.length - parts.last().length)
                } else {
                    ""
                }
            }
            // The cloze sentence appears on the front only if an answer was found, so a blank
            // never shows without its filler on the back.
            return ReviewFaces(
                front = ReviewFace(
                    title = card.expressionFrontPromptZh.ifBlank { explanation.meaningZh },
                    supportingText = card.expressionClozeEn.takeIf { cloze.isNotBlank() }.orEmpty(),
                ),
                back = ReviewFace(
                    title = word.word,
                    titleSegments = word.wordSegments,
                    supportingText = cloze,
                ),
            )
        }
        // In recognition mode the back joins every sense's zh with " / ", then lists at most two
        // collocations and backQuickTipZh as notes.
        return ReviewFaces(
            front = ReviewFace(
                title = word.word,
                titleSegments = word.wordSegments,
                supportingText = card.recognitionFrontExampleEn,
                supportingSegments = card.recognitionExampleSegments,
            ),
            back = ReviewFace(
                title = word.definitions.map(Sense::zh).joinToString(" / "),
                supportingText = card.recognitionFrontExampleZh,
                notes = word.collocations.take(2).map { "${it.phrase}  ${it.meaningZh}" } +
                    card.backQuickTipZh,
            ),
        )
    }

    /**
     * Reached in either mode when there is no translation, no sentence, no word analysis, and the
     * Chinese-headword branch did not apply; the front shows the raw input and its context.
     */
    return ReviewFaces(
        front = ReviewFace(title = input.text, supportingText = input.context),
        back = ReviewFace(
            title = explanation.answerEn,
            notes = listOf(explanation.meaningZh, explanation.usageEn),
        ),
    )
}

/** Segments of the English head word, aligned with the first English equivalent of a Chinese term. */
internal val Explanation.headSegments: List<EnglishSegment>
    get() = wordAnalysis?.wordSegments.orEmpty()
