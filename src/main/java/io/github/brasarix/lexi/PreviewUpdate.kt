/*
 * Describes a release; versionName drops one leading "v", so "v1.2.0" gives "1.2.0".
 */
package io.github.brasarix.lexi

data class PreviewUpdate(
    val tag: String,
    val notes: String,
    val apkName: String,
    val size: Long,
    val sha256: String,
) {
    val versionName: String
        get() = tag.removePrefix("v")
}
