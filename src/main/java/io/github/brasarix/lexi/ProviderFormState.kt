/*
 * The form starts with no models, no feedback, idle, and the picker hidden.
 */
package io.github.brasarix.lexi

data class ProviderFormState(
    val models: List<String> = emptyList(),
    val feedback: ProviderFeedback? = null,
    val busy: Boolean = false,
    val showPicker: Boolean = false,
)
