/*
 * Keeps a Compose state holding the latest pointer position. It watches every event in the Initial
 * pass without consuming it, so other handlers still receive it. The loop never returns and ends
 * only when the enclosing pointer coroutine is cancelled.
 */
package io.github.brasarix.lexi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

internal suspend fun AwaitPointerEventScope.trackPointer(
    pointer: androidx.compose.runtime.MutableState<Offset>
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only a pressed pointer or a hovering mouse counts; leaving clears the position.
        val position = event.changes
            .firstOrNull { change ->
                event.type != PointerEventType.Exit && (change.pressed || change.type == PointerType.Mouse)
            }?.position
            ?: Offset.Unspecified
        // A lifted finger yields Unspecified because its change is no longer pressed, while a
        // mouse keeps reporting positions until Exit.
        pointer.value = position
    }
}
