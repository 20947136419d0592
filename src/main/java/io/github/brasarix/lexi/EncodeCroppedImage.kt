/*
 * Crops a bitmap to the selection, compresses it as JPEG at quality 90 and returns the bytes as
 * Base64 text.
 */
package io.github.brasarix.lexi

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect
import java.io.ByteArrayOutputStream
import java.util.Base64

internal fun encodeCroppedImage(bitmap: Bitmap, selection: Rect): String {
    val cropped = cropBitmap(bitmap, selection)
    val output = ByteArrayOutputStream()
    // check throws IllegalStateException when compress reports failure.
    check(cropped.compress(Bitmap.CompressFormat.JPEG, 90, output))
    return Base64.getEncoder().encodeToString(output.toByteArray())
}
