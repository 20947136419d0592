/*
 * Provider summary that tells only whether a key exists, never the key itself.
 */
package io.github.brasarix.lexi

data class ProviderInfo(val baseUrl: String, val model: String, val hasKey: Boolean)
