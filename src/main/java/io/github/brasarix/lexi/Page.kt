/*
 * Fixed set of pages, each carrying a LocalizedText label built from two strings.
 */
package io.github.brasarix.lexi

enum class Page(val label: LocalizedText) {
    LOOKUP(LocalizedText("查词", "Lookup")),
    REVIEW(LocalizedText("复习", "Review")),
    LIBRARY(LocalizedText("词库", "Library")),
    SETTINGS(LocalizedText("设置", "Settings")),
}
