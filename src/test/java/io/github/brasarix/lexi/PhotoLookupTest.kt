/*
 * Covers photo lookups. lookupImage sends the base64 image as a JPEG data URL and takes the vision
 * answer's payload as the lookup result, or fails when the answer reports an error. recognizeCrop
 * cuts a selection given in fractions of the photo, clamps it to the bitmap and hands on base64
 * JPEG. When cropping fails, it sets a localized error and clears the preparing flag.
 */
package io.github.brasarix.lexi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoLookupTest {
    @get:Rule
    val endpoint = TestEndpoint()

    @Test
    fun visionAnswerGivesItsResultAndUnreadableImageFails() = runBlocking {
        endpoint.answer("""{"extracted_text":"harbour","detected_type":"word_or_phrase","payload":${wordAnswer("harbour", "港口")}}""")
        // The base64 text passes unchanged into the request's data URL.
        val result = endpoint.app.repository.lookupImage("aGFyYm91cg==", "")
        // The result's input text is the answer's extracted_text, so the looked-up word comes from
        // the image.
        assertEquals("harbour", result.input.text)
        assertEquals("港口", result.explanation.meaningZh)
        assertTrue(endpoint.server.takeRequest().body.readUtf8().contains("data:image/jpeg;base64,aGFyYm91cg=="))

        endpoint.answer("""{"error":"unreadable"}""")
        val failure = runCatching { endpoint.app.repository.lookupImage("aGFyYm91cg==", "") }.exceptionOrNull() as LookupFailure
        assertEquals("No clear text found. Adjust the selection and try again.", failure.english)
    }

    @Test
    fun cropIsClampedToThePhotoAndSentAsJpegOrReportedAsFailed() = runBlocking {
        val photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        val preparing = mutableStateOf(false)
        val error = mutableStateOf<LocalizedText?>(null)
        // Runs recognizeCrop, captures the base64 it sends and decodes it to pixel size. The bytes
        // FF D8 are the JPEG start-of-image marker.
        fun sentSize(selection: Rect): Pair<Int, Int> {
            var sent = ""
            runBlocking { recognizeCrop({ sent = it }, preparing, error, photo, selection) }
            val jpeg = Base64.getDecoder().decode(sent)
            assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).let { it.width to it.height }
        }
        // Fractions of a 1000×500 photo: 0.76 of the width is 760 pixels and 0.56 of the height is
        // 280 pixels.
        assertEquals(760 to 280, sentSize(Rect(.12f, .22f, .88f, .78f)))
        // Corners outside the photo are clamped, so the whole 1000×500 photo is sent.
        assertEquals(1000 to 500, sentSize(Rect(-1f, -1f, 2f, 2f)))
        // A zero-area selection at the far corner still yields a 1×1 crop.
        assertEquals(1 to 1, sentSize(Rect(1f, 1f, 1f, 1f)))

        // A recycled bitmap cannot be cropped. The send callback throws if called, so this also
        // proves nothing is sent.
        photo.recycle()
        recognizeCrop({ throw AssertionError("nothing is sent") }, preparing, error, photo, Rect(0f, 0f, 1f, 1f))
        assertEquals("Could not crop the image. Adjust the selection.", error.value?.en)
        assertFalse(preparing.value)
    }
}
