/*
 * Builds the photo lookup back handler, which unwinds one layer per press: ignored while
 * preparing, then clears a sending request, then drops the pending photo and selection, else
 * deletes the camera file and dismisses.
 */
package io.github.brasarix.lexi

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * The state holders are read each time the lambda runs, but sending is fixed at the value passed
 * here.
 */
internal fun photoLookupBackAction(
    sending: Boolean,
    onClearRequest: () -> Unit,
    onDismiss: () -> Unit,
    preparing: MutableState<Boolean>,
    cameraFile: MutableState<String?>,
    selectedUri: MutableState<Uri?>,
    pendingPhoto: MutableState<String?>,
): () -> Unit = { photoLookupBack(sending, onClearRequest, onDismiss, preparing, cameraFile, selectedUri, pendingPhoto) }

private fun photoLookupBack(
    sending: Boolean,
    onClearRequest: () -> Unit,
    onDismiss: () -> Unit,
    preparing: MutableState<Boolean>,
    cameraFile: MutableState<String?>,
    selectedUri: MutableState<Uri?>,
    pendingPhoto: MutableState<String?>,
) {
    if (preparing.value) return
    if (sending) {
        onClearRequest()
        return
    }
    // The pending photo is removed before the selection check, so both later branches run without
    // it.
    pendingPhoto.value?.let { File(it).delete() }
    pendingPhoto.value = null
    if (selectedUri.value != null) {
        selectedUri.value = null
        onClearRequest()
        return
    }
    // The camera file is deleted from disk, but cameraFile keeps its path.
    cameraFile.value?.let { File(it).delete() }
    onDismiss()
}
