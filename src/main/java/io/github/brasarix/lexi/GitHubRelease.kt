/*
 * Decodes a release, its tag from tag_name; absent draft, body and assets take defaults.
 */
package io.github.brasarix.lexi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubRelease(
    @SerialName("tag_name") val tag: String,
    val draft: Boolean = false,
    val body: String? = null,
    val assets: List<GitHubAsset> = emptyList(),
)
