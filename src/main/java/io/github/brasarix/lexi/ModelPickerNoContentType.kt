package io.github.brasarix.lexi

// Default content type for list items: every item has none.
internal object ModelPickerNoContentType : Function1<Any?, Any?> {
    /**
     * The item is ignored; identical null lets any slot be reused.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
