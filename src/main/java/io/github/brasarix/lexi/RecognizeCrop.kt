/*
 * Encodes the selected crop off the main thread and passes the Base64 text to onVision, flagging
 * preparing throughout and setting a bilingual error on failure.
 */
package io.github.brasarix.lexi

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recognizeCrop(
    onVision: (String) -> Unit,
    preparing: MutableState<Boolean>,
    error: MutableState<LocalizedText?>,
    bitmap: Bitmap,
    selection: Rect,
) {
    preparing.value = true
    error.value = null
    try {
        // Only encoding runs on Dispatchers.IO; onVision runs back on the caller's context.
        val base64 = withContext(Dispatchers.IO) { encodeCroppedImage(bitmap, selection) }
        onVision(base64)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = LocalizedText(
            "\u65e0\u6cd5\u88c1\u526a\u56fe\u7247\uff0c\u8bf7\u91cd\u65b0\u6846\u9009\u3002",
            "Could not crop the image. Adjust the selection.",
        )
    } finally {
        // Reset in finally so preparing clears after success, failure or cancellation.
        preparing.value = false
    }
}
