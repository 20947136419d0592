/*
 * Click callback that hands its fixed id to onSelect when invoked.
 */
package io.github.brasarix.lexi

internal class ModelPickerOnClick(
    private val onSelect: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(id)
    }
}
