package io.github.brasarix.lexi

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * sending is captured now; rebuild the action whenever it changes.
 */
private fun photoLookupBackAction(
    sending: Boolean,
    onClearRequest: () -> Unit,
    onDismiss: () -> Unit,
    preparing: MutableState<Boolean>,
    cameraFile: MutableState<String?>,
    selectedUri: MutableState<Uri?>,
    pendingPhoto: MutableState<String?>,
): () -> Unit = { photoLookupBack(sending, onClearRequest, onDismiss, preparing, cameraFile, selectedUri, pendingPhoto) }
