/*
 * Library language, serialized as "en" or "zh", with Chinese and English display names.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LibraryLanguage(val zh: String, val en: String) {
    @SerialName("en") EN("英文", "English"),
    @SerialName("zh") ZH("中文", "Chinese"),
}
