/*
 * Renders a list of saved vocabulary entries into a multi-page PDF and writes it to a stream.
 * Builders turn the summary header, headings and entry cards into PdfBlock layouts that are sized
 * before they are drawn. writeVocabularyPdf then fills one block per page, moving to a fresh block
 * whenever the next card would overflow. Only after every block is laid out does it open a
 * PdfDocument, draw each block plus a footer and page counter, and write the result. Because the
 * total page count comes from the finished block list, layout must finish before drawing starts.
 */
package io.github.brasarix.lexi

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import java.io.OutputStream
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

/**
 * Each entry in blocks becomes one page. Entries are grouped by language, then by sub-type, in
 * enum order. Cards whose langGroup or subType matches no entry in those lists are not drawn. The
 * header is the first item on page one.
 */
fun writeVocabularyPdf(output: OutputStream, cards: List<SavedCard>) {
    val blocks = mutableListOf(PdfBlock(ContentWidth))
    var current = blocks.last()
    val today = LocalDate.now()
    current.stack(vocabularyHeader(cards, today), 15f)

    LibraryLanguage.entries.forEach { language ->
        val languageCards = cards.filter { it.result.langGroup == language }
        if (languageCards.isNotEmpty()) {
            // The language and sub-type headings are nullable so that they print only once, just
            // above the first card of their group, and move to a new page together with it. A
            // sub-type with no cards never places its heading.
            var languageHeading: PdfBlock? = languageHeading(language)
            LibrarySubType.entries
                .filter { it.language == language }
                .forEach { subType ->
                    val subTypeCards = languageCards.filter { it.result.subType == subType }
                    var subTypeHeading: PdfBlock? = typeHeading(subType)
                    subTypeCards.forEach { saved ->
                        val card = vocabularyCard(saved.result)
                        val headings = listOfNotNull(languageHeading, subTypeHeading)
                        // For example, a 40pt language heading and a 20pt sub-type heading give
                        // (40 + 9) + (20 + 9) = 78.
                        val headingsHeight = headings.sumOf { (it.height + CardGap).toDouble() }.toFloat()
                        // Cards taller than a page are scaled down so they fit below their headings
                        val scale = min(1f, (ContentHeight - headingsHeight) / card.height)
                        // This overflow check counts the headings and the scaled card. When it
                        // fails, a new empty page block becomes current.
                        if (current.height + headingsHeight + card.height * scale > ContentHeight) {
                            current = PdfBlock(ContentWidth)
                            blocks += current
                        }
                        headings.forEach { current.stack(it, CardGap) }
                        current.stack(card, CardGap, scale)
                        languageHeading = null
                        subTypeHeading = null
                    }
                }
        }
    }

    // With no cards, the output is a single page holding the header and this notice.
    if (cards.isEmpty()) {
        current.line("词库暂无已收录的词条。", color = Muted)
    }

    // The footer is built once and reused on every page. The page counter is built per page,
    // because its text changes.
    val footer = PdfBlock(ContentWidth).apply {
        line("Lexi · $BrandLine", 9f, Muted)
    }
    val document = PdfDocument()
    try {
        blocks.forEachIndexed { index, block ->
            val number = index + 1
            val page = document.startPage(PdfDocument.PageInfo.Builder(PageWidth, PageHeight, number).create())
            // finishPage runs in a finally block, so a failure while drawing still closes the page
            // before the document is closed.
            try {
                val canvas = page.canvas
                canvas.drawColor(Color.WHITE)
                block.draw(canvas, A4Side, A4Top)
                // The footer and the right-aligned page counter share y = 808, so they sit on the
                // same baseline area at opposite ends.
                footer.draw(canvas, A4Side, 808f)
                PdfBlock(ContentWidth).apply {
                    line("第 $number 页 / 共 ${blocks.size} 页", 9f, Muted, right = true)
                }.draw(canvas, A4Side, 808f)
            } finally {
                document.finishPage(page)
            }
        }
        document.writeTo(output)
    } finally {
        document.close()
    }
}

private fun vocabularyHeader(cards: List<SavedCard>, date: LocalDate): PdfBlock {
    val block = PdfBlock(ContentWidth)
    // The logo is an owned drawing operation, 31.5pt wide. The headline at x = 41.5 therefore
    // leaves a 10pt gap after it.
    block.operations.add { canvas -> drawLogo(canvas, 0f, 5f, 31.5f) }

    val headline = PdfBlock(230f).apply {
        line(
            styledLine("Lexi", "  |  $BrandLine", Ink, Secondary, firstSize = 22),
            size = 11f
        )
        line("个人双语语境词库导出手册", 9.5f, Muted)
    }
    val meta = PdfBlock(168f).apply {
        // Month and day are zero-padded, so March 5 prints as 03 and 05.
        line("导出日期：${date.year}年${"${date.monthValue}".padStart(2, '0')}月${"${date.dayOfMonth}".padStart(2, '0')}日", 9.5f, Secondary, right = true)
        line("词库范围：全部已收录词条", 9.5f, Secondary, right = true)
    }
    block.place(headline, 41.5f, 0f)
    // The meta block is right-aligned, and its bottom is aligned with the headline's bottom. If
    // meta is taller, it starts at 0 instead of a negative offset.
    block.place(meta, block.width - meta.width, max(0f, headline.height - meta.height))
    // The title row is at least 36.5pt tall, matching the logo area, plus 10pt. A 1.5pt rule
    // follows, then 13.5pt of space before the statistics.
    block.height = max(36.5f, max(headline.height, meta.height)) + 10f
    block.rect(0f, block.height, block.width, 1.5f, Purple)
    block.height += 13.5f

    val enCount = cards.count { it.result.langGroup == LibraryLanguage.EN }
    val stats = listOf(
        "词条总数" to "${cards.size} 条",
        "英文词库" to "$enCount 条",
        "中文词库" to "${cards.size - enCount} 条",
        "调度引擎" to "FSRS"
    )
    // Four cells with three 7pt gaps: (504.3 − 21) / 4 = 120.825pt each. The text inside is inset
    // by 9pt on each side, hence the − 18.
    val statWidth = (block.width - (stats.size - 1) * 7f) / stats.size
    val cells = stats.map { (label, value) ->
        PdfBlock(statWidth - 18f).apply {
            line(label, 9.5f, Secondary)
            line(value, 13f, bold = true, gap = 1f)
        }
    }
    val statHeight = cells.maxOf { it.height } + 15f
    cells.forEachIndexed { index, cell ->
        val x = index * (statWidth + 7f)
        block.rect(x, block.height, statWidth, statHeight, Pale, 6f, Border)
        block.place(cell, x + 9f, block.height + 7f)
    }
    block.height += statHeight
    return block
}

private fun languageHeading(language: LibraryLanguage): PdfBlock {
    val block = PdfBlock(ContentWidth)
    val isEnglish = language == LibraryLanguage.EN
    val color = if (isEnglish) Blue else Purple
    val label = PdfBlock(block.width - 22f).apply {
        // The ordinal is chosen only between two values: one for English, and another for every
        // other language.
        line("${if (isEnglish) "一" else "二"}、${language.zh}词库（${language.en}）", 14f, bold = true)
    }
    // The label gets 6pt of padding above and below. The 3pt coloured bar on the left sits beneath
    // it, in front of the pale background.
    block.height = label.height + 12f
    block.rect(0f, 0f, block.width, block.height, Pale, 4f)
    block.rect(0f, 0f, 3f, block.height, color)
    block.place(label, 12f, 6f)
    return block
}

private fun typeHeading(type: LibrarySubType): PdfBlock {
    return PdfBlock(ContentWidth).apply {
        line(
            type.zh,
            10.5f,
            if (type.language == LibraryLanguage.EN) Blue else Purple,
            bold = true
        )
    }
}

private fun vocabularyCard(result: LookupResult): PdfBlock {
    val explanation = result.explanation
    val analysis = explanation.wordAnalysis
    val sentence = explanation.englishSentence
    val translation = explanation.translation
    val isZh = result.langGroup == LibraryLanguage.ZH
    val isSentence = result.subType in setOf(LibrarySubType.ZH_SENTENCE, LibrarySubType.SENTENCE)
    // Chinese entries use their Chinese headword. Otherwise a sentence's source text is preferred,
    // falling back to answerEn.
    val headword = when {
        isZh -> result.chineseHeadword
        sentence != null -> sentence.sourceEn ?: explanation.answerEn
        else -> explanation.answerEn
    }
    val partOfSpeech = result.partOfSpeech
    val metaTags = result.metaTags()

    // Sentence sub-types collapse to one synthetic sense. Entries without senses get one sense
    // built from the explanation's usage and meaning.
    val senses = when {
        isSentence -> {
            val sentenceUsage = sentence?.usageNoteEn.orEmpty().ifBlank { translation?.usageNoteEn.orEmpty() }
                .ifBlank {
                    // usageEn is used only when there is neither sentence nor translation data and
                    // it contains no Han characters.
                    explanation.usageEn.takeUnless { sentence != null || translation != null || it.containsHan() }.orEmpty()
                }
            val sentenceMeaning = listOfNotNull(
                translation?.primaryTranslation?.explanationZh,
                sentence?.toneAndScene,
                sentence?.grammarBreakdownZh
            ).filter { it.isNotBlank() }.distinct().joinToString("  ").ifBlank { explanation.meaningZh }
            listOf(Sense("用法", sentenceUsage, sentenceMeaning))
        }
        explanation.senses.isEmpty() -> listOf(Sense(partOfSpeech, explanation.usageEn, explanation.meaningZh))
        else -> explanation.senses
    }
    // When an entry has no examples, only sentence sub-types get a fallback example; other entries
    // show the "none" line below.
    val examples = explanation.examples.ifEmpty {
        if (isSentence) listOf(Example(explanation.answerEn, if (isZh) result.chineseHeadword else explanation.meaningZh)) else emptyList()
    }

    val block = PdfBlock(ContentWidth - 22f)
    // The tag column takes its measured width (each pill counted as its text plus 16pt), capped at
    // 44% of the inner width: 0.44 × 482.3 ≈ 212.2pt.
    val tagArea = PdfBlock(minOf(block.width * 0.44f, metaTags.sumOf { (textWidth(it, 8f, true) + 16f).toDouble() }.toFloat())).apply {
        pills(metaTags, 8f, true, if (isZh) Purple else Blue)
    }
    val headwordArea = PdfBlock(block.width - tagArea.width - 7f).apply {
        line(headword, 14f, bold = true)
        if (!isZh) {
            val ipa = phonetics(
                analysis?.phonetics?.us.orEmpty().ifBlank { explanation.ipaUs.ifBlank { explanation.ipa } },
                analysis?.phonetics?.uk.orEmpty().ifBlank { explanation.ipaUk }
            )
            if (ipa.isNotBlank()) line(ipa, 9.5f, Secondary, gap = 1f)
        }
    }
    block.place(headwordArea, 0f, 0f)
    block.place(tagArea, block.width - tagArea.width, 0f)
    // The header row is as tall as the taller of the headword and tag columns, plus a 7pt gap.
    block.height = max(headwordArea.height, tagArea.height) + 7f

    if (isZh) {
        // Translation data, when present, replaces englishEquivalents. The primary translation
        // comes first, followed by the alternatives.
        val candidates = translation?.let {
            listOf(
                EnglishEquivalent(
                    en = it.primaryTranslation.en,
                    usageLabelZh = it.primaryTranslation.tone.takeIf { tone -> tone.isNotBlank() } ?: "首选译文",
                    nuanceZh = it.primaryTranslation.explanationZh
                )
            ) + it.alternativeTranslations.map { alternative ->
                EnglishEquivalent(alternative.en, usageLabelZh = alternative.tone, nuanceZh = alternative.noteZh)
            }
        } ?: result.englishEquivalents
        // At most three candidates are shown. Blank entries and entries containing Han characters
        // are dropped.
        block.candidateGrid(candidates.filter { it.en.isNotBlank() && !it.en.containsHan() }.take(3))
    }

    senses.forEachIndexed { index, sense ->
        val prefix = "${index + 1}. ${sense.pos} ".replace("  ", " ")
        val en = sense.en.ifBlank { if (isSentence) "暂无英文用法说明" else "暂无" }
        val body = listOf(
            en,
            sense.zh.ifBlank { "暂无" }
        ).joinToString("  ")
        block.line(
            SpannableString(prefix + body).apply {
                setSpan(ForegroundColorSpan(Purple), 0, prefix.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                // The grey span starts after the two-space joiner, so only the Chinese part is
                // muted. For prefix "1. n. " (6 characters) and en "run" (3), it starts at offset
                // 11.
                setSpan(ForegroundColorSpan(Secondary), prefix.length + en.length + 2, length, SPAN_EXCLUSIVE_EXCLUSIVE)
            },
            gap = if (index == 0) 0f else 3f
        )
    }
    block.height += 7f

    val examplePanel = PdfBlock(block.width - 16f).apply {
        if (examples.isEmpty()) line("场景例句：暂无", 9.5f, Secondary)
        examples.forEachIndexed { index, example ->
            line(example.en.ifBlank { "暂无" }, 10f, gap = if (index == 0) 0f else 4.5f)
            line(example.zh.ifBlank { "暂无" }, 9.5f, Secondary)
        }
    }
    // The pale panel is 12pt taller than the text, which is placed 5pt down. Adding panel + 18
    // leaves 6pt below the panel.
    block.rect(0f, block.height, block.width, examplePanel.height + 12f, Pale, 6f)
    block.place(examplePanel, 8f, block.height + 5f)
    block.height += examplePanel.height + 18f

    // The label column is the measured label width plus 3pt. The pills take the remaining width.
    val sceneLabelWidth = textWidth("同境表达：", 9.5f, false) + 3f
    val sceneValues = explanation.sceneCompanions.map { "${it.en} ${it.zh}" }.ifEmpty { listOf("暂无") }
    val sceneContent = PdfBlock(block.width - sceneLabelWidth).apply {
        pills(sceneValues, 9f)
    }
    val sceneLabel = PdfBlock(sceneLabelWidth).apply { line("同境表达：", 9.5f, Secondary) }
    // The label is nudged 2pt down to line up with the pill text. The row height takes whichever
    // is taller.
    block.place(
        sceneLabel,
        0f,
        block.height + 2f
    )
    block.place(sceneContent, sceneLabelWidth, block.height)
    block.height += max(sceneLabel.height + 2f, sceneContent.height)

    // The inner block sits at (11, 9). Its width of 482.3 + 22 spans ContentWidth, and the extra
    // 19pt of height gives 9pt above and 10pt below. The border is inset by 0.4pt so its stroke
    // stays inside the card.
    return PdfBlock(ContentWidth).apply {
        height = block.height + 19f
        rect(0.4f, 0.4f, width - 0.8f, height - 0.8f, Color.WHITE, 8f, Border)
        place(block, 11f, 9f)
    }
}

/**
 * The first non-empty source wins: analysis POS tags, then explanation.partOfSpeech, then the
 * distinct POS values of the senses. Values are joined with " / ".
 */
private val LookupResult.partOfSpeech: String
    get() = explanation.wordAnalysis?.posTags.orEmpty().filter { it.isNotBlank() }.joinToString(" / ")
        .ifBlank {
            explanation.partOfSpeech.ifBlank {
                explanation.senses.map { it.pos }.filter { it.isNotBlank() }.distinct().joinToString(" / ")
            }
        }

/** An entry's tags as its card shows them: sub type, part of speech, [frequency] if given and level, blanks left out. */
internal fun LookupResult.metaTags(english: Boolean = false, frequency: String = ""): List<String> {
    val analysis = explanation.wordAnalysis
    // A non-blank CEFR level from the analysis takes precedence over explanation.cefr.
    val level = analysis?.cefrLevel?.takeIf { it.isNotBlank() } ?: explanation.cefr
    return listOf(subType.label(english), partOfSpeech, frequency, level)
        .filter { it.isNotBlank() }
}

private fun PdfBlock.candidateGrid(candidates: List<EnglishEquivalent>) {
    // Two columns with a 6pt gutter. Inside the 482.3pt card body, each cell is (482.3 − 6) / 2 =
    // 238.15pt wide.
    val cellWidth = (width - 6f) / 2f
    // An empty list still draws one placeholder cell. An odd count leaves the last row with only
    // the left cell.
    val rows = candidates.ifEmpty { listOf(EnglishEquivalent("暂无")) }.chunked(2)
    rows.forEach { row ->
        val cells = row.map { candidate ->
            PdfBlock(cellWidth - 14f).apply {
                line(styledLine(candidate.en, candidate.usageLabelZh.orEmpty().takeIf { it.isNotBlank() }?.let { "  $it" } ?: "", Purple, Secondary))
                val ipa = phonetics(candidate.phoneticUs, candidate.phoneticUk)
                if (ipa.isNotBlank()) line(ipa, 9f, Secondary, gap = 1f)
                if (candidate.nuanceZh.isNotBlank()) line(candidate.nuanceZh, 10f, gap = 1f)
            }
        }
        // Each row is as tall as its tallest cell plus 12pt of padding, followed by a 6pt gap; 2pt
        // more is added after the last row.
        val cellHeight = cells.maxOf { it.height } + 12f
        cells.forEachIndexed { index, cell ->
            val x = index * (cellWidth + 6f)
            rect(x, height, cellWidth, cellHeight, Pale, 5f, Border)
            place(cell, x + 7f, height + 6f)
        }
        height += cellHeight + 6f
    }
    height += 2f
}

private fun phonetics(us: String, uk: String): String {
    // Only labels whose formatted value is non-blank are kept. A lone US value therefore prints
    // without a separator.
    return listOf("US" to us, "UK" to uk).mapNotNull { (label, value) ->
        formatIpa(value).takeIf { it.isNotBlank() }?.let { "$label $it" }
    }.joinToString(" · ")
}

private fun styledLine(
    first: String,
    second: String,
    firstColor: Int,
    secondColor: Int,
    firstSize: Int? = null
): CharSequence {
    // The first part is bold and coloured, with an optional absolute size in pixels. The second
    // part is coloured only when it is non-empty, so the span range is never empty.
    return SpannableString("$first$second").apply {
        setSpan(ForegroundColorSpan(firstColor), 0, first.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(StyleSpan(Typeface.BOLD), 0, first.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        firstSize?.let { setSpan(AbsoluteSizeSpan(it), 0, first.length, SPAN_EXCLUSIVE_EXCLUSIVE) }
        if (second.isNotEmpty()) {
            setSpan(ForegroundColorSpan(secondColor), first.length, length, SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

internal fun textPaint(size: Float, color: Int, bold: Boolean): TextPaint {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    paint.textSize = size
    paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    // Tabular figures keep digits evenly spaced
    paint.fontFeatureSettings = "tnum"
    return paint
}

internal fun textWidth(text: String, size: Float, bold: Boolean): Float {
    // The colour does not affect measurement, so Ink is used only to build a paint.
    return textPaint(size, Ink, bold).measureText(text)
}

private fun drawLogo(canvas: Canvas, x: Float, y: Float, size: Float) {
    // The logo is drawn on a 44-unit grid scaled to the requested size. save and restore keep the
    // translate and scale from leaking into later drawing.
    canvas.save()
    canvas.translate(x, y)
    val scale = size / 44f
    canvas.scale(scale, scale)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    fill.color = 0xffede9fe.toInt()
    // One Paint is reused throughout, so each step resets style, colour and stroke width before
    // drawing.
    canvas.drawRoundRect(9f, 5f, 37f, 38f, 6f, 6f, fill)
    fill.style = Paint.Style.STROKE
    fill.color = 0xff7c3aed.toInt()
    fill.strokeWidth = 2f
    canvas.drawRoundRect(9f, 5f, 37f, 38f, 6f, 6f, fill)
    fill.style = Paint.Style.FILL
    fill.color = Color.WHITE
    // The front card is offset down-left from the back one and filled white first, covering the
    // overlap before its outline is drawn.
    canvas.drawRoundRect(5f, 8f, 33f, 40f, 6f, 6f, fill)
    fill.style = Paint.Style.STROKE
    fill.color = Ink
    fill.strokeWidth = 2.2f
    canvas.drawRoundRect(5f, 8f, 33f, 40f, 6f, 6f, fill)
    fill.strokeWidth = 3.2f
    fill.strokeCap = Paint.Cap.ROUND
    fill.strokeJoin = Paint.Join.ROUND
    canvas.drawPath(
        Path().apply {
            moveTo(13.5f, 16f)
            lineTo(13.5f, 29.5f)
            lineTo(23.5f, 29.5f)
        },
        fill
    )
    fill.style = Paint.Style.FILL
    fill.color = 0xff7c3aed.toInt()
    canvas.drawCircle(25.5f, 15.5f, 2.6f, fill)
    canvas.restore()
}
private const val PageWidth = 595
private const val PageHeight = 842
private const val A4Side = 45.35f
private const val A4Top = 51f
private const val A4Bottom = 56.69f
// Page size minus the margins
private const val ContentWidth = 504.3f
/**
 * ContentWidth is 595 − 2 × 45.35 = 504.3, and ContentHeight is 842 − 51 − 56.69 = 734.31.
 */
private const val ContentHeight = 734.31f
/**
 * This gap separates stacked headings and cards and is also counted in the heading height used for
 * page breaks.
 */
private const val CardGap = 9f
private const val BrandLine = "一词一境，温故知新"

/**
 * Ink is also the paint colour used by textWidth when measuring.
 */
internal const val Ink = 0xff1e293b.toInt()
internal const val Secondary = 0xff475569.toInt()
private const val Muted = 0xff64748b.toInt()
internal const val Purple = 0xff6d28d9.toInt()
internal const val Blue = 0xff1a73e8.toInt()
private const val Border = 0xffe2e8f0.toInt()
private const val Pale = 0xfff8fafe.toInt()
internal const val Capsule = 0xfff1f5f9.toInt()
private const val NoData = "暂无"
