/*
 * Checks that latestPreviewUpdate reads a GitHub-style JSON array of releases and picks the newest
 * preview release that is newer than the installed version. The result carries the release's
 * notes, asset name, asset size and lowercase hex digest. Every release built here except one
 * differs from a valid preview in a single argument to release().
 */
package io.github.brasarix.lexi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppUpdatesTest {
    /**
     * 64 hex characters, the length of a hex SHA-256 digest. The expected update holds it without
     * the sha256: prefix.
     */
    private val hex = "ab".repeat(32)

    /**
     * The defaults describe an uploaded asset named after the tag with a sha256 digest, so each
     * call changes only the one flaw it names.
     */
    private fun release(
        tag: String,
        draft: Boolean = false,
        name: String = "Lexi-$tag.apk",
        state: String = "uploaded",
        digest: String = "sha256:$hex",
    ) = """{"tag_name":"$tag","draft":$draft,"body":"notes $tag","html_url":"x",
        "assets":[{"name":"$name","state":"$state","size":42,"digest":"$digest"}]}"""

    private val releases = listOf(
        release("v5.0.0-preview", draft = true),
        release("v4.0.0"),
        release("4.1.0-preview"),
        release("v1.020.0-preview"),
        release("v3.0.0-preview", digest = "sha256:${hex.uppercase()}"),
        release("v2.0.0-preview", state = "starter"),
        release("v1.11.0-preview", name = "Lexi.apk"),
        release("v1.9.0-preview"),
        release("v1.10.0-preview"),
        release("v1.1.0-preview"),
    ).joinToString(",", "[", "]")

    @Test
    fun picksTheNewestValidPreviewNewerThanTheInstalledOne() {
        // v1.10.0-preview wins over v1.9.0 and v1.1.0, so versions compare by number and not as
        // text. Every newer tag in the list is passed over.
        assertEquals(
            PreviewUpdate("v1.10.0-preview", "notes v1.10.0-preview", "Lexi-v1.10.0-preview.apk", 42, hex),
            latestPreviewUpdate(releases, "1.2.0-preview"),
        )
        // When the installed version equals the newest valid preview, nothing newer remains and
        // the result is null.
        assertNull(latestPreviewUpdate(releases, "1.10.0-preview"))
    }
}
