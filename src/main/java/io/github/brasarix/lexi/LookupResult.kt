/*
 * Pairs a lookup input with its explanation, defaulting the entry type and language from them.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LookupResult(
    val input: LookupInput,
    val explanation: Explanation,
    @SerialName("sub_type")
    val subType: LibrarySubType = classifyEntry(input, explanation),
    @SerialName("lang_group")
    val langGroup: LibraryLanguage = subType.language
) {
    /**
     * Derived from the input alone, so the explanation never changes the id.
     */
    val id: String get() = input.identity
}
