package io.github.brasarix.lexi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A stand-in for Android's PDF writer on the Robolectric host, not the platform's PdfDocument.
 * Robolectric has no PdfDocument natives (startPage throws "document is closed!"), so this keeps the
 * text drawn on each page and writes it as a plain PDF: Helvetica, characters past Latin-1 as "?".
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, StringBuilder>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val content = StringBuilder().also { pages += info to it }
        // The bitmap gives Layout.draw a clip, so it draws every line.
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            fun text(text: CharSequence, x: Float, y: Float, paint: Paint) {
                val matrix = Matrix().also(::getMatrix)
                val point = floatArrayOf(x, y).also(matrix::mapPoints)
                val latin = text.map { if (it.code > 255) '?' else it }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.append("BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n"
                    .format(paint.textSize * matrix.mapRadius(1f), point[0], info.pageHeight - point[1], latin))
            }
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = text(String(text, index, count), x, y, paint)
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) = text(text, x, y, paint)
            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.substring(start, end), x, y, paint)
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.subSequence(start, end), x, y, paint)
            override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) = text(String(text, index, count), x, y, paint)
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) = text(text.subSequence(start, end), x, y, paint)
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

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
        add("<</Type/Pages/Count ${pages.size}/Kids[${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}]>>")
        add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")
        pages.forEachIndexed { index, (info, content) ->
            add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${info.pageWidth} ${info.pageHeight}]/Resources<</Font<</F1 3 0 R>>>>/Contents ${5 + 2 * index} 0 R>>")
            add("<</Length ${content.length}>>stream\n$content\nendstream")
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<</Size ${offsets.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        pdf.writeTo(output)
    }
}
