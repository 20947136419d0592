/*
 * Library filter options with Chinese and English labels. ALL is the only one without a language.
 */
package io.github.brasarix.lexi

internal enum class LibraryFilter(val language: LibraryLanguage?, val zh: String, val en: String) {
    ALL(null, "全部", "All"),
    ENGLISH(LibraryLanguage.EN, "英文词库", "English"),
    CHINESE(LibraryLanguage.ZH, "中文词库", "Chinese"),
}
