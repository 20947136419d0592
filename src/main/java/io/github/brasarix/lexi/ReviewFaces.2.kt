package io.github.brasarix.lexi

/**
 * Sources are tried in a fixed order: translation, English sentence, Chinese-headword expression
 * mode, word analysis, then raw input. Each branch returns, so reordering them changes which faces
 * win.
 */
fun LookupResult.reviewFaces(expressionMode: Boolean): ReviewFaces {
    // Translation cards ignore expressionMode and always get the same faces.
    explanation.translation?.let { translation ->
        val card = translation.reviewCard
        return ReviewFaces(
            front = ReviewFace(
                primary = card.frontPromptZh,
                hints = card.frontHints,
            ),
            back = ReviewFace(
                primary = card.backAnswerEn.ifBlank { explanation.answerEn },
                segments = card.backAnswerSegments,
                supportLines = listOf(card.backKeyTakeawayZh),
            ),
        )
    }

    explanation.englishSentence?.let { sentence ->
        val card = sentence.reviewCard
        return if (expressionMode) {
            ReviewFaces(
                front = ReviewFace(primary = card.expressionFrontZh, hints = card.expressionFrontHints),
                back = ReviewFace(primary = card.expressionBackEn, segments = sentence.sourceSegments),
            )
        } else {
            ReviewFaces(
                front = ReviewFace(primary = card.recognitionFrontEn, segments = sentence.sourceSegments),
                back = ReviewFace(
                    primary = card.recognitionBackZh,
                    supportLines = listOf(card.backKeyTakeawayZh),
                ),
            )
        }
    }

    // 中文词条的表达模式：正面给中文词头，背面给英文对应词及各对应词的用法/差异说明。
    if (expressionMode && langGroup == LibraryLanguage.ZH && subType != LibrarySubType.ZH_SENTENCE) {
        val wa = explanation.wordAnalysis
        val rv = wa?.reviewCardSummary
        return ReviewFaces(
            // 正面=中文原文；填空答案=英文词/表达
            front = ReviewFace(
                primary = getChineseHeadword(this),
                emphasizedClause = rv?.expressionClozeEn.orEmpty(),
            ),
            back = ReviewFace(
                primary = getEnglishEquivalents(this).firstOrNull()?.en ?: explanation.answerEn,
                segments = getHeadSegments(explanation),
                emphasizedClause = rv?.expressionClozeAnswerEn.orEmpty(),
                supportLines = getEnglishEquivalents(this).mapIndexedNotNull { index, item ->
                    val parts = listOf(item.usageLabelZh, item.nuanceZh).filter { it.isNotBlank() }
                    // The first equivalent is already the primary line, so it is repeated only
                    // when it carries a usage or nuance note. Example: item "run" with both notes
                    // blank is dropped at index 0 and kept as plain "run" at index 1.
                    if (index == 0 && parts.isEmpty()) null else (listOf(item.en) + parts).joinToString(" · ")
                },
            ),
        )
    }

    // Reached in expression mode only when the Chinese-headword branch above did not apply.
    explanation.wordAnalysis?.let { word ->
        val card = word.reviewCardSummary
        if (expressionMode) {
            // 没有 expressionClozeAnswerEn 时：用 expressionClozeEn("A___B") 对照例句 recognitionFrontExampleEn 取出中间部分；
            // 对不上时为空串。
            val cloze = card.expressionClozeAnswerEn.ifBlank {
                val parts = card.expressionClozeEn.split("___")
                val front = card.recognitionFrontExampleEn
                if (parts.size == 2 && front.startsWith(parts.first()) && front.endsWith(parts.last()) &&
                    front.length > parts.first().length + parts.last().length
                ) {
                    front.substring(parts.first().length, front.length - parts.last().length)
                } else {
                    ""
                }
            }
            return ReviewFaces(
                front = ReviewFace(
                    primary = card.expressionFrontPromptZh.ifBlank { explanation.meaningZh },
                    emphasizedClause = card.expressionClozeEn.takeIf { cloze.isNotBlank() }.orEmpty(),
                ),
                back = ReviewFace(
                    primary = word.word,
                    segments = word.wordSegments,
                    emphasizedClause = cloze,
                ),
            )
        }
        return ReviewFaces(
            front = ReviewFace(
                primary = word.word,
                segments = word.wordSegments,
                emphasizedClause = card.recognitionFrontExampleEn,
                exampleSegments = card.recognitionExampleSegments,
            ),
            back = ReviewFace(
                primary = word.definitions.map(Sense::zh).joinToString(" / "),
                emphasizedClause = card.recognitionFrontExampleZh,
                supportLines = word.collocations.take(2).map { "${it.phrase}  ${it.meaningZh}" } +
                    card.backQuickTipZh,
            ),
        )
    }

    // Fallback when no analysis exists: the raw input and its context.
    return ReviewFaces(
        front = ReviewFace(primary = input.text, emphasizedClause = input.context),
        back = ReviewFace(
            primary = explanation.answerEn,
            supportLines = listOf(explanation.meaningZh, explanation.usageEn),
        ),
    )
}
