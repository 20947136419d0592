/*
 * Records drawing steps as deferred canvas closures and tracks how tall the content has grown, so
 * blocks can be measured before anything is painted. Text, pills, rectangles and nested blocks
 * each append closures whose positions are fixed at call time from the current height. Nested
 * blocks are replayed through draw under their own offset and scale. Call order therefore decides
 * both vertical placement and paint order.
 */
package io.github.brasarix.lexi

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import kotlin.math.ceil
import kotlin.math.min

internal class PdfBlock(val width: Float) {
    var height = 0f

    /**
     * Replayed in insertion order by draw, so later operations paint over earlier ones.
     */
    val operations = mutableListOf<(Canvas) -> Unit>()

    /**
     * Draws a wrapped text block.
     */
    fun line(
        text: CharSequence,
        size: Float = 10.5f,
        color: Int = Ink,
        bold: Boolean = false,
        right: Boolean = false,
        gap: Float = 0f,
    ) {
        // Blank text adds nothing and leaves height unchanged, so its gap is skipped too.
        if (text.isBlank()) return
        val layout =
            StaticLayout.Builder
                .obtain(text, 0, text.length, textPaint(size, color, bold), width.toInt().coerceAtLeast(1))
                .setIncludePad(false)
                .setLineSpacing(0f, 1.28f)
                .setAlignment(if (right) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL)
                .build()
        // The offset is captured now, so later changes to height do not move this text.
        val y = height + gap
        operations += { canvas ->
            canvas.save()
            canvas.translate(0f, y)
            layout.draw(canvas)
            canvas.restore()
        }
        // Example: height 20, gap 4 and a layout 30 tall draw the text at 24 and leave height at
        // 54.
        height = y + layout.height
    }

    /**
     * Lays out labels as rounded pills, wrapping them into rows that fit the block width.
     */
    fun pills(
        labels: List<String>,
        size: Float,
        alignmentRight: Boolean = false,
        firstAccent: Int? = null,
    ){
        val cells =
            labels.mapIndexed { index, label ->
                val accent = if (index == 0) firstAccent else null
                // Text width rounded up plus 5 padding per side, capped at the block width; 37.2
                // gives 48.
                val cellWidth = min(width, ceil(textWidth(label, size, true)) + 10f)
                PdfBlock(cellWidth).apply {
                    // The label block is 10 narrower so it wraps inside the padding; it is placed
                    // at (5, 3), and 6 covers 3 above and below.
                    val content = PdfBlock(cellWidth - 10f)
                    content.line(label, size, color = accent ?: Secondary, bold = true)
                    height = content.height + 6f
                    // Added before the label, so the background paints underneath it.
                    rect(
                        0f,
                        0f,
                        cellWidth,
                        height,
                        color =
                            when (accent) {
                                Purple -> 0xFFF3E8FF.toInt()
                                Blue -> 0xFFEFF6FF.toInt()
                                else -> Capsule
                            },
                        radius = 5f,
                    )
                    place(content, 5f, 3f)
                }
            }
        var y = height
        var start = 0
        while (start < cells.size) {
            var end = start
            var used = 0f
            // Greedy rows: the first cell is always taken, then cells are added while width plus a
            // 4 gap fits; width 100 with cells 40, 40, 30 gives rows 40+4+40 and 30.
            while (end < cells.size && (end == start || used + 4f + cells[end].width <= width)) {
                used += (if (end == start) 0f else 4f) + cells[end].width
                end++
            }
            if (start > 0) y += 4f
            // Right alignment shifts the row by its unused width.
            var x = if (alignmentRight) width - used else 0f
            for (index in start until end) {
                val cell = cells[index]
                place(cell, x, y)
                x += cell.width + 4f
            }
            // Each row is as tall as its tallest pill.
            y += cells.subList(start, end).maxOf { it.height }
            start = end
        }
        // With no labels, height is unchanged.
        height = y
    }

    /**
     * Draws a filled rounded rectangle with an optional border.
     */
    fun rect(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        color: Int,
        radius: Float = 0f,
        border: Int? = null,
    ) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val stroke =
            border?.let {
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = it
                    style = Paint.Style.STROKE
                    strokeWidth = 0.7f
                }
            }
        operations +=
            { canvas ->
                canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, fill)
                stroke?.let { canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, it) }
            }
    }

    fun place(
        block: PdfBlock,
        x: Float,
        y: Float,
        scale: Float = 1f,
    ) {
        operations += { canvas -> block.draw(canvas, x, y, scale) }
    }

    /**
     * Places a nested block horizontally centered below the current content and advances the height.
     */
    fun stack(
        block: PdfBlock,
        gap: Float,
        scale: Float = 1f,
    ) {
        // Centring uses the scaled width: width 200 and a 100-wide block at scale 0.5 give x 75.
        place(block, (width - block.width * scale) / 2, height, scale)
        height += block.height * scale + gap
    }

    fun draw(
        canvas: Canvas,
        x: Float,
        y: Float,
        scale: Float = 1f,
    ) {
        // Save and restore keep this block's offset and scale from leaking into sibling
        // operations.
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)
        operations.forEach { it(canvas) }
        canvas.restore()
    }
}
