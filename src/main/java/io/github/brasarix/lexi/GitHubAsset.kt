package io.github.brasarix.lexi

import kotlinx.serialization.Serializable

/**
 * Decoded from GitHub JSON; name, state and size lack defaults, so must be present.
 */
@Serializable
data class GitHubAsset(
    val name: String,
    val state: String,
    val size: Long,
    // Asset digest as reported by GitHub; null when absent.
    val digest: String? = null,
)
