/*
 * Serializable record of four strings, with relationZh encoded and decoded under the serial name
 * relation_zh.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SceneCompanion(
    val en: String,
    val phonetic: String,
    val zh: String,
    @SerialName("relation_zh") val relationZh: String,
)
