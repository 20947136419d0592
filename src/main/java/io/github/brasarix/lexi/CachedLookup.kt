package io.github.brasarix.lexi

/** A cached lookup result, stored as JSON together with its [version]. */
data class CachedLookup(val id: String, val version: Int, val resultJson: String)
