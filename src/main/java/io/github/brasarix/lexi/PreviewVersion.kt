/*
 * Orders versions by major, then minor, then patch, so 1.10.0 sorts after 1.9.5.
 */
package io.github.brasarix.lexi

import kotlin.comparisons.compareValuesBy

internal data class PreviewVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<PreviewVersion> {
    override fun compareTo(other: PreviewVersion): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
}
