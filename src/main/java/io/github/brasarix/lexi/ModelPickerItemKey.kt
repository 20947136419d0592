/*
 * Turns a per-item key function into one taking a list index.
 */
package io.github.brasarix.lexi

internal class ModelPickerItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
