/*
 * Unlike the platform's PdfDocument, which writes vector content, writeTo here outputs each page
 * as one raster image with hidden text over it.
 */
package io.github.brasarix.lexi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A stand-in for Android's PDF writer on the Robolectric host, not the platform's PdfDocument.
 * Robolectric has no PdfDocument natives (startPage throws "document is closed!"), so each page's
 * Canvas draws into a bitmap at twice the page's size (pre-scaled), and the PDF shows that bitmap as
 * an image filling the page (Flate-compressed RGB). The text drawn on the page is kept as an
 * invisible Helvetica layer (characters past Latin-1 as "?") that tests and tools can read.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Triple<PdfDocument.PageInfo, StringBuilder, Bitmap>>()

    /**
     * There is no check that the previous page was finished or that the document is open. The
     * platform's startPage throws IllegalStateException in both cases.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val content = StringBuilder()
        // The bitmap gives Layout.draw a clip, so it draws every line.
        val bitmap = Bitmap.createBitmap(info.pageWidth * 2, info.pageHeight * 2, Bitmap.Config.ARGB_8888)
        pages += Triple(info, content, bitmap)
        val canvas = object : Canvas(bitmap) {
            init { scale(2f, 2f) }
            fun text(text: CharSequence, x: Float, y: Float, paint: Paint) {
                val matrix = Matrix().also(::getMatrix).apply { postScale(.5f, .5f) }
                val point = floatArrayOf(x, y).also(matrix::mapPoints)
                val latin = text.map { if (it.code > 255) '?' else it }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.append("BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n"
                    .format(paint.textSize * matrix.mapRadius(1f), point[0], info.pageHeight - point[1], latin))
            }
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
                text(String(text, index, count), x, y, paint).also { super.drawText(text, index, count, x, y, paint) }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) = text(text, x, y, paint).also { super.drawText(text, x, y, paint) }
            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
                text(text.substring(start, end), x, y, paint).also { super.drawText(text, start, end, x, y, paint) }
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
                text(text.subSequence(start, end), x, y, paint).also { super.drawText(text, start, end, x, y, paint) }
            override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
                text(String(text, index, count), x, y, paint).also { super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint) }
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
                text(text.subSequence(start, end), x, y, paint).also { super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint) }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    /**
     * This does nothing, whereas the platform's finishPage ends drawing on the page and throws if
     * it is not the current one.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * Every started page is written, whether or not finishPage was called for it.
     */
    @Implementation
    protected fun writeTo(output: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun add(body: String) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        add("<</Type/Catalog/Pages 2 0 R>>")
        add("<</Type/Pages/Count ${pages.size}/Kids[${pages.indices.joinToString(" ") { "${4 + 3 * it} 0 R" }}]>>")
        add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")
        pages.forEachIndexed { index, (info, content, bitmap) ->
            add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${info.pageWidth} ${info.pageHeight}]/Resources<</Font<</F1 3 0 R>>/XObject<</Im ${6 + 3 * index} 0 R>>>>/Contents ${5 + 3 * index} 0 R>>")
            // The drawn page fills the page; the text lies over it unseen (render mode 3).
            val text = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /Im Do Q\n3 Tr\n$content"
            add("<</Length ${text.length}>>stream\n$text\nendstream")
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val rgb = ByteArrayOutputStream().also { out ->
                DeflaterOutputStream(out).buffered().use { flate -> pixels.forEach { flate.write(it shr 16); flate.write(it shr 8); flate.write(it) } }
            }.toByteArray()
            add("<</Type/XObject/Subtype/Image/Width ${bitmap.width}/Height ${bitmap.height}/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode/Length ${rgb.size}>>stream\n${String(rgb, Charsets.ISO_8859_1)}\nendstream")
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<</Size ${offsets.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        pdf.writeTo(output)
    }
}
