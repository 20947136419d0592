/*
 * Shows a two-stage Compose screen for looking up words from a photo. The first stage offers a
 * camera capture or a library pick. Once a URI is selected, the second stage decodes the photo off
 * the main thread and lets the user drag a crop box over the fitted image. The crop is kept as
 * fractions from 0 to 1 of the photo: fitPhoto and inPhoto map it to screen pixels for drawing and
 * touch handling, and cropBitmap maps it back to bitmap pixels. The selected URI and both camera
 * file paths survive activity recreation, while the decoded bitmap and the error message reset
 * whenever the selected photo changes.
 */
package io.github.brasarix.lexi

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PhotoLookup(
    active: Boolean,
    sending: Boolean,
    completed: Boolean,
    failure: LookupState.Failed?,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
    onClearRequest: () -> Unit,
    onSettings: () -> Unit,
    onVision: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The selected URI decides the stage: null shows the chooser and non-null shows the crop
    // stage. The state object itself goes to the back action so that it can clear the selection.
    val selectedUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    var selectedPhoto by selectedUri
    // Path of the temp file handed to the camera, held only between launch and result; it is
    // saveable because the activity can be recreated while the camera app is in front.
    val cameraFile = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCamera by cameraFile
    // Set only for an accepted camera capture, so that file can be deleted on completion or before
    // opening settings; library picks leave it null.
    val pendingPhoto = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingFile by pendingPhoto
    // Keyed on the selected photo, so a new selection drops the old bitmap and the spinner shows
    // until the decode effect fills it.
    var bitmap by remember(selectedPhoto) { mutableStateOf<Bitmap?>(null) }
    // Passed as a state object to the back action and recognizeCrop, which can read or change it
    // outside this composable.
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState
    // Keyed on the selected photo so a new selection clears any old message; the state object is
    // also passed to recognizeCrop.
    val error = remember(selectedPhoto) { mutableStateOf<LocalizedText?>(null) }
    var preparationError by error
    // The default box spans 0.12 to 0.88 of the width and 0.22 to 0.78 of the height, the middle
    // 76% by 56%. It resets for each newly selected photo because the photo is a key.
    var crop by rememberSaveable(selectedPhoto, stateSaver = PhotoCropSaver) {
        mutableStateOf(Rect(.12f, .22f, .88f, .78f))
    }
    val takePicture = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { saved ->
        val path = pendingCamera
        pendingCamera = null
        if (saved && path != null) {
            pendingFile = path
            // The capture is exposed through the same FileProvider URI, so it is loaded the same
            // way as a library pick.
            selectedPhoto = photoUri(context, File(path))
        } else {
            path?.let { File(it).delete() }
        }
    }
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            selectedPhoto = uri
        }
    }
    // Restarts for each distinct selection, cancelling any decode still running for the previous
    // one. Cancellation is rethrown so it is not shown as an open failure; both a null result and
    // any other exception show the same message.
    LaunchedEffect(selectedPhoto) {
        val uri = selectedPhoto ?: return@LaunchedEffect
        try {
            bitmap = withContext(Dispatchers.IO) {
                loadPhotoBitmap(context, uri)
            }
            if (bitmap == null) {
                preparationError = LocalizedText(
                    "无法打开图片，请返回并重新选择。",
                    "Could not open the photo. Go back and choose again.",
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            preparationError = LocalizedText(
                "无法打开图片，请返回并重新选择。",
                "Could not open the photo. Go back and choose again.",
            )
        }
    }

    val back = photoLookupBackAction(sending, onClearRequest, onDismiss, preparingState, cameraFile, selectedUri, pendingPhoto)
    // Back presses are intercepted only while the screen is active.
    BackHandler(active, back)
    val layoutDirection = LocalLayoutDirection.current
    // Keyed on a boolean, so during the slide both stages are composed at once; each copy compares
    // its own hasPhoto with the live state to tell whether it is the current one.
    AnimatedContent(
        targetState = selectedPhoto != null,
        modifier = Modifier.fillMaxSize().clipToBounds(),
        transitionSpec = {
            screenSlide(targetState, layoutDirection)
        },
        label = "Photo lookup stage",
    ) { hasPhoto ->
    val current = hasPhoto == (selectedPhoto != null)
    // Keeps the last photo on screen while this stage animates out.
    var shownPhoto by remember { mutableStateOf(bitmap) }
    // Only the current copy updates its snapshot, so the outgoing copy keeps drawing its last
    // bitmap even after the live bitmap resets to null.
    if (current) {
        SideEffect { shownPhoto = bitmap }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled while preparing, so the selection and files are not cleared under a
                // running crop step.
                TextButton(
                    onClick = back,
                    enabled = active && current && !preparing,
                ) {
                    Text(tr("返回", "Back"))
                }
                Text(
                    if (hasPhoto) {
                        tr("框选要查的文字", "Select text")
                    } else {
                        tr("照片查词", "Photo lookup")
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The outgoing copy draws its frozen snapshot, not the live bitmap.
            val visiblePhoto = if (current) bitmap else shownPhoto
            if (hasPhoto && visiblePhoto != null) {
                // The wrapper is created once per bitmap instead of on every recomposition.
                val imageBitmap = remember(visiblePhoto) {
                    visiblePhoto.asImageBitmap()
                }
                CropPhoto(
                    bitmap = imageBitmap,
                    crop = crop,
                    onCrop = { crop = it },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    enabled = active && current && !sending && !preparing,
                )
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Text(
                        tr(
                            "拖动选框移动，拖动四角调整大小。框内图片将发送给当前 AI 接口。",
                            "Drag the selection or its corners to resize it. The cropped area goes to your AI endpoint.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    failure?.let { Text(it.message.display(), color = MaterialTheme.colorScheme.error) }
                    preparationError?.let { Text(it.display(), color = MaterialTheme.colorScheme.error) }
                    if (sending || preparing) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // Before opening settings, a camera capture is deleted and the selection
                    // cleared; a library photo stays selected because pendingFile is null for it.
                    if (failure != null && failure.opensSettings) {
                        TextButton(
                            onClick = {
                                pendingFile?.let {
                                    File(it).delete()
                                    pendingFile = null
                                    selectedPhoto = null
                                }
                                onSettings()
                            },
                        ) { Text(tr("打开设置", "Open settings")) }
                    }
                    // The crop is captured at click time, so drags made while the request runs do
                    // not change the region sent.
                    Button(
                        onClick = {
                            val selection = crop
                            scope.launch { recognizeCrop(onVision, preparingState, error, visiblePhoto, selection) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = active && current && !sending && !preparing,
                    ) {
                        Text(
                            if (sending) {
                                tr("正在识图…", "Analyzing…")
                            } else {
                                tr("用 AI 识图", "Analyze with AI")
                            },
                        )
                    }
                }
            } else if (hasPhoto) {
                // A photo is selected but not yet decoded: a spinner shows until the decode
                // succeeds or an error replaces it.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    if (preparationError == null) {
                        CircularProgressIndicator()
                    } else {
                        preparationError?.let { Text(it.display(), color = MaterialTheme.colorScheme.error) }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    preparationError?.let { Text(it.display(), color = MaterialTheme.colorScheme.error) }
                    OutlinedButton(
                        onClick = {
                            try {
                                // The result of mkdirs is ignored; if the directory is unusable,
                                // createTempFile throws and the catch below reports it.
                                val directory = File(context.cacheDir, "lookup-camera")
                                directory.mkdirs()
                                val file = File.createTempFile("capture-", ".jpg", directory)
                                pendingCamera = file.path
                                takePicture.launch(photoUri(context, file))
                            } catch (e: Exception) {
                                // If the launch throws after the path was stored, the temp file
                                // and the pending path are both removed.
                                pendingCamera?.let { path -> File(path).delete() }
                                pendingCamera = null
                                preparationError = LocalizedText(
                                    "无法打开相机，可以改用相册。",
                                    "Could not open the camera. You can use your photo library.",
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = active && current,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CameraMark()
                            Text(tr("打开相机", "Open camera"))
                        }
                    }
                    OutlinedButton(
                        onClick = {
                            photoPicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = active && current,
                    ) { Text(tr("从相册选择", "Choose from library")) }
                }
            }
        }
    }
    }
    // Runs whenever active or completed changes. When both are true, it deletes any camera file
    // and reports completion; pendingFile itself is not cleared here.
    LaunchedEffect(active, completed) {
        if (active && completed) {
            pendingFile?.let { File(it).delete() }
            onComplete()
        }
    }
}

/**
 * Draws an outline camera icon with a rounded body, a lens circle and a short top bar, all sized
 * as fractions of the 22dp canvas.
 */
@Composable
internal fun CameraMark() {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(
        modifier = Modifier.size(22.dp),
    ) {
        val stroke = 1.7.dp.toPx()
        drawRoundRect(
            color = tint,
            topLeft = Offset(size.width * 0.09f, size.height * 0.26f),
            size = Size(size.width * 0.82f, size.height * 0.58f),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(width = stroke),
        )
        drawCircle(
            color = tint,
            radius = size.width * 0.16f,
            center = Offset(size.width * 0.5f, size.height * 0.55f),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.36f, size.height * 0.15f),
            end = Offset(size.width * 0.64f, size.height * 0.15f),
            strokeWidth = stroke,
        )
    }
}

/**
 * Draws the bitmap fitted and centred, dims everything outside the selection, and turns drags into
 * updates of the fractional crop. The gesture handler restarts only when the bitmap or enabled
 * flag changes.
 */
@Composable
private fun CropPhoto(
    bitmap: ImageBitmap,
    crop: Rect,
    onCrop: (Rect) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
) {
    // The gesture coroutine outlives recompositions, so it reads the newest crop and callback
    // through these instead of the captured parameters.
    val latestCrop by rememberUpdatedState(crop)
    val latestOnCrop by rememberUpdatedState(onCrop)
    val accent = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = modifier.pointerInput(bitmap, enabled) {
            // When disabled, no drag detector is installed, so touches pass through untouched.
            if (!enabled) return@pointerInput
            // The handle grabbed when the drag started; null when it started outside the selection.
            var handle: CropHandle? = null
            // On drag start, the nearest of the four corners is grabbed if it lies within 28dp;
            // otherwise MOVE applies if the touch is inside the box, else the handle is null and
            // the drag is ignored. For example, a corner 20dp away is grabbed, while a touch 40dp
            // from every corner but inside the box moves the whole box. In onDrag, the pixel delta
            // is divided by the fitted photo's size to become a fraction: 50px over a 500px-wide
            // photo is 0.1.
            detectDragGestures(
                onDragStart = { start ->
                    val mapper = fitPhoto(bitmap, Size(size.width.toFloat(), size.height.toFloat()))
                    val selection = latestCrop.inPhoto(mapper)
                    val reach = 28.dp.toPx()
                    handle = CropHandle.entries.filter { it != CropHandle.MOVE }
                        .minByOrNull { (it.corner(selection) - start).getDistanceSquared() }
                        ?.takeIf { (it.corner(selection) - start).getDistanceSquared() <= reach * reach }
                        ?: CropHandle.MOVE.takeIf { selection.contains(start) }
                },
                onDrag = { change, amount ->
                    val grabbed = handle ?: return@detectDragGestures
                    val mapper = fitPhoto(bitmap, Size(size.width.toFloat(), size.height.toFloat()))
                    change.consume()
                    latestOnCrop(
                        latestCrop.dragged(
                            grabbed,
                            amount.x / (mapper.right - mapper.left),
                            amount.y / (mapper.bottom - mapper.top),
                        ),
                    )
                },
            )
        },
    ) {
        // The same fit used for touch handling, so the drawn box and the grabbed corners line up.
        val mapper = fitPhoto(bitmap, size)
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(mapper.left.roundToInt(), mapper.top.roundToInt()),
            dstSize = IntSize(
                (mapper.right - mapper.left).roundToInt().coerceAtLeast(1),
                (mapper.bottom - mapper.top).roundToInt().coerceAtLeast(1),
            ),
        )
        val selection = crop.inPhoto(mapper)
        val shade = Color.Black.copy(alpha = .58f)
        // Four shade strips surround the box: full-width bands above and below it, then left and
        // right strips spanning only the box's height, so no area is darkened twice.
        drawRect(shade, mapper.topLeft, Size(mapper.right - mapper.left, selection.top - mapper.top))
        drawRect(
            shade,
            Offset(mapper.left, selection.bottom),
            Size(mapper.right - mapper.left, mapper.bottom - selection.bottom),
        )
        drawRect(shade, Offset(mapper.left, selection.top), Size(selection.left - mapper.left, selection.bottom - selection.top))
        drawRect(shade, Offset(selection.right, selection.top), Size(mapper.right - selection.right, selection.bottom - selection.top))
        drawRect(color = Color.White, topLeft = selection.topLeft, size = selection.size, style = Stroke(2.dp.toPx()))
        // The corners are drawn as a white ring with an accent-coloured centre; MOVE is skipped
        // since it has no corner.
        CropHandle.entries.filter { it != CropHandle.MOVE }.forEach { handle ->
            drawCircle(Color.White, radius = 6.dp.toPx(), center = handle.corner(selection))
            drawCircle(accent, radius = 4.dp.toPx(), center = handle.corner(selection))
        }
    }
}

/** A corner of the selection, x and y giving the edges it moves (-1 left or top, 1 right or bottom), or MOVE for the whole selection. */
private enum class CropHandle(val x: Int, val y: Int) {
    /**
     * Each sign picks which edge a corner drags; MOVE has zeros because it shifts the whole box.
     */
    TOP_LEFT(-1, -1), TOP_RIGHT(1, -1), BOTTOM_LEFT(-1, 1), BOTTOM_RIGHT(1, 1), MOVE(0, 0);

    /**
     * A negative sign picks left or top, and anything else picks right or bottom.
     */
    fun corner(selection: Rect) = Offset(if (x < 0) selection.left else selection.right, if (y < 0) selection.top else selection.bottom)
}

/**
 * MOVE clamps the shift so the box stays within 0 to 1 at its current size: with left 0.12 and dx
 * -0.2, the shift becomes -0.12. A corner moves only its own edges, staying within 0 to 1 and
 * keeping at least 0.06 of width and height: with left 0.5 and right 0.54, a +0.1 drag on the left
 * edge stops at 0.48.
 */
private fun Rect.dragged(handle: CropHandle, dx: Float, dy: Float): Rect {
    if (handle == CropHandle.MOVE) {
        return translate(
            Offset(
                dx.coerceIn(-left, 1f - right),
                dy.coerceIn(-top, 1f - bottom),
            ),
        )
    }
    return Rect(
        left = if (handle.x < 0) {
            (left + dx).coerceIn(0f, right - .06f)
        } else left,
        top = if (handle.y < 0) {
            (top + dy).coerceIn(0f, bottom - .06f)
        } else top,
        right = if (handle.x > 0) {
            (right + dx).coerceIn(left + .06f, 1f)
        } else right,
        bottom = if (handle.y > 0) {
            (bottom + dy).coerceIn(top + .06f, 1f)
        } else bottom,
    )
}

/**
 * Scales to fit inside the viewport without cropping and centres the result. A 4000×3000 bitmap in
 * a 1000×1000 viewport gets scale 0.25, giving 1000×750 at top 125.
 */
private fun fitPhoto(bitmap: ImageBitmap, viewport: Size): Rect {
    val scale = min(
        viewport.width / bitmap.width.toFloat(),
        viewport.height / bitmap.height.toFloat(),
    )
    val width = bitmap.width * scale
    val height = bitmap.height * scale
    val left = (viewport.width - width) / 2f
    val top = (viewport.height - height) / 2f
    return Rect(left, top, left + width, top + height)
}

/**
 * Maps fractions to pixels within the photo rectangle: a left of 0.12 on a photo spanning 0 to
 * 1000 becomes 120.
 */
private fun Rect.inPhoto(photo: Rect): Rect =
    Rect(
        left = photo.left + left * (photo.right - photo.left),
        top = photo.top + top * (photo.bottom - photo.top),
        right = photo.left + right * (photo.right - photo.left),
        bottom = photo.top + bottom * (photo.bottom - photo.top),
    )

/**
 * The four edges are saved as floats and read back through Number, so restoring does not depend on
 * the exact boxed numeric type.
 */
private val PhotoCropSaver = listSaver<Rect, Any>(
    save = { listOf(it.left, it.top, it.right, it.bottom) },
    restore = {
        Rect(
            (it[0] as Number).toFloat(),
            (it[1] as Number).toFloat(),
            (it[2] as Number).toFloat(),
            (it[3] as Number).toFloat(),
        )
    },
)

/**
 * The authority is the package name plus ".photo", which must match a FileProvider registered with
 * that authority.
 */
private fun photoUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.photo", file)

/**
 * Opens the stream three times because each decode pass consumes it. The first pass reads only the
 * bounds and returns null if they are unknown. The sample size doubles until the longest side
 * divided by it is at most 3072, using integer division: an 8000px side gives 8000, then 4000,
 * then 2000, so the sample is 4.
 */
internal fun loadPhoto(resolver: ContentResolver, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > 3072) sample *= 2
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    // An EXIF read failure or a null stream falls back to normal orientation instead of failing
    // the load.
    val orientation = try {
        resolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: IOException) {
        ExifInterface.ORIENTATION_NORMAL
    }
    // Normal or unlisted orientations leave the matrix as identity, so the decoded bitmap is
    // returned without a copy.
    return Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse below is the
            // same with 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(270f)
                postScale(-1f, 1f)
            }
        }
    }.takeUnless(Matrix::isIdentity)?.let {
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, it, true)
    } ?: bitmap
}

/**
 * Converts fractions to pixel bounds, clamped so the region is at least 1×1 and inside the bitmap.
 * A 1000×800 bitmap with the default box gives 120, 176, 880 and 624, which is a 760×448 crop.
 */
internal fun cropBitmap(bitmap: Bitmap, crop: Rect): Bitmap {
    val left = (crop.left * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (crop.top * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
    val right = (crop.right * bitmap.width).roundToInt().coerceIn(left + 1, bitmap.width)
    val bottom = (crop.bottom * bitmap.height).roundToInt().coerceIn(top + 1, bitmap.height)
    return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
}
