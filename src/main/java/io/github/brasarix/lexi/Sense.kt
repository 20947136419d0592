/*
 * Serializable sense made of three strings: pos, en and zh.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

@Serializable
data class Sense(val pos: String, val en: String, val zh: String)
