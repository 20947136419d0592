package io.github.brasarix.lexi

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private const val RELEASES_API = "https://api.github.com/repos/example-owner/Lexi/releases?per_page=100"
private const val RELEASES_DOWNLOAD = "https://github.com/example-owner/Lexi/releases/download"
/**
 * Leading zeros are rejected, so "1.02.0-preview" never parses as a version.
 */
private val versionPattern = Regex("(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)-preview")
private val digestPattern = Regex("sha256:[0-9a-f]{64}")
private const val PREVIEW_PACKAGE = "io.github.brasarix.lexi.refactorcheck"
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
/**
 * Release fields that GitHubRelease does not declare are ignored instead of failing decoding.
 */
private val releaseJson = Json { ignoreUnknownKeys = true }

/**
 * Computes the SHA-256 digest of a stream as lowercase hexadecimal.
 */
internal fun InputStream.sha256(): String = MessageDigest.getInstance("SHA-256").let { digest ->
    val buffer = ByteArray(65536)
    while (true) {
        val read = read(buffer)
        if (read == -1) break
        digest.update(buffer, 0, read)
    }
    digest.digest().hex()
}

internal fun String.sha256(): String = byteInputStream().sha256()

/**
 * "%02x" prints a negative byte as unsigned, so -1 gives "ff" and every byte gives two characters.
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

internal fun PackageInfo.currentSignatures(): Set<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // A missing signingInfo yields an empty set instead of null.
        signingInfo?.apkContentsSigners.orEmpty()
    } else {
        @Suppress("DEPRECATION") signatures.orEmpty()
    }.toSet()

private data class PreviewVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<PreviewVersion> {
    // Compares numerically field by field, so 1.10.0 sorts above 1.9.5, unlike string order.
    override fun compareTo(other: PreviewVersion): Int =
        compareValuesBy(this, other, PreviewVersion::major, PreviewVersion::minor, PreviewVersion::patch)
}

private fun previewVersion(value: String): PreviewVersion? {
    val match = versionPattern.matchEntire(value) ?: return null
    val (major, minor, patch) = match.destructured
    return PreviewVersion(
        major.toIntOrNull() ?: return null,
        minor.toIntOrNull() ?: return null,
        patch.toIntOrNull() ?: return null,
    )
}

/** Selects the highest valid Preview release strictly newer than [installedVersion]. */
fun latestPreviewUpdate(json: String, installedVersion: String): PreviewUpdate? {
    // Throws IllegalArgumentException unless the installed version has the form x.y.z-preview.
    val installed = requireNotNull(previewVersion(installedVersion))
    return releaseJson.decodeFromString(ListSerializer(GitHubRelease.serializer()), json)
        .asSequence()
        .filterNot { it.draft }
        .mapNotNull { release ->
            if (!release.tag.startsWith("v")) return@mapNotNull null
            val version = previewVersion(release.tag.removePrefix("v")) ?: return@mapNotNull null
            if (version <= installed) return@mapNotNull null
            val asset = release.assets.firstOrNull {
                // The asset name carries the full tag, e.g. "Lexi-v1.2.0-preview.apk"; empty or
                // unfinished uploads are skipped.
                it.name == "Lexi-${release.tag}.apk" &&
                    it.state == "uploaded" && it.size > 0
            } ?: return@mapNotNull null
            // Needs lowercase "sha256:" plus 64 hex characters; only the bare hex is kept.
            val digest = asset.digest?.takeIf(digestPattern::matches) ?: return@mapNotNull null
            version to PreviewUpdate(
                release.tag,
                release.body ?: "",
                asset.name,
                asset.size,
                digest.removePrefix("sha256:"),
            )
        }
        .maxByOrNull { (version, _) -> version }
        ?.second
}
