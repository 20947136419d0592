/*
 * Adapts a per-item content-type function to take a list index instead.
 */
package io.github.brasarix.lexi

internal class ModelPickerItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
