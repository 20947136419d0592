/*
 * Holds a provider's endpoint, model and key; toString prints only the model.
 */
package io.github.brasarix.lexi

data class ProviderConfig(val baseUrl: String, val model: String, val apiKey: String) {
    override fun toString(): String = "ProviderConfig(model=$model)"
}
