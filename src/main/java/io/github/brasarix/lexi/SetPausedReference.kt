/*
 * Forwards the ids and the paused flag to setPaused on the captured model.
 */
package io.github.brasarix.lexi

internal class SetPausedReference(private val receiver: LexiModel) : (List<String>, Boolean) -> Unit {
    override fun invoke(ids: List<String>, paused: Boolean) {
        receiver.setPaused(ids, paused)
    }
}
