/*
 * Function object that calls clearPhotoRequest with the same captured model and photoSubmitted
 * state on each invocation.
 */
package io.github.brasarix.lexi

import androidx.compose.runtime.MutableState

internal class ClearPhotoRequestReference(private val model: LexiModel, private val photoSubmitted: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        clearPhotoRequest(model, photoSubmitted)
    }
}
