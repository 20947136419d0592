/*
 * Runs a manual in-app update flow for preview builds, exposed as a StateFlow of AppUpdateState
 * that the UI observes and drives. check fetches the release list and keeps the newest preview
 * that is newer than the installed one. download streams that APK into the cache while hashing it,
 * then verifies the archive. install hands the verified file to the system installer. Each public
 * call acts only from particular states and sets the next state before any background work starts,
 * so a repeated tap is ignored instead of starting a second job.
 */
package io.github.brasarix.lexi

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

// AppUpdates holds manual updates as a single user-controlled state machine, independent from any
// Activity. Metadata and the APK are fetched over HTTPS; the APK must match the published SHA-256
// and have the same package, a higher version code and the same signing certificates as the
// installed app before it is handed to the installer.
class AppUpdates(
    private val app: Context,
    private val scope: CoroutineScope,
) {
    // Only the refactorcheck build offers preview updates.
    val availableForThisBuild = app.packageName == PREVIEW_PACKAGE

    /**
     * Read lazily with the same signing flags that verifyPackage uses, so the installed
     * certificates and an archive's certificates come from the same source on every API level.
     */
    private val installed: PackageInfo by lazy {
        app.packageManager.getPackageInfo(app.packageName, signingFlags())
    }
    /**
     * Redirects that switch between HTTP and HTTPS are not followed; the 60-second read timeout
     * limits each stalled read, not the whole download.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followSslRedirects(false)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    private val status = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state = status.asStateFlow()

    /**
     * A missing or non-preview version name makes latestPreviewUpdate throw, which check turns
     * into CheckFailed.
     */
    val currentVersion: String get() = installed.versionName.orEmpty()

    fun check() {
        // A check may start only from a resting state, so it never replaces an offer, a download
        // in progress or a ready APK.
        when (status.value) {
            AppUpdateState.Idle,
            AppUpdateState.UpToDate,
            AppUpdateState.CheckFailed -> Unit
            else -> return
        }
        // Set before launching, so a second call made before the coroutine runs sees Checking and
        // returns.
        status.value = AppUpdateState.Checking
        scope.launch {
            // Fetch up to 100 releases and let the parser pick a newer preview, if any.
            status.value = try {
                // runInterruptible runs the blocking OkHttp call on the IO dispatcher and
                // interrupts it if the scope is cancelled.
                val update = runInterruptible(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(RELEASES_API)
                        .header("Accept", "application/vnd.github+json")
                        .build()
                    val call = client.newCall(request)
                    // Caps the whole request, including reading the body, at 20 seconds.
                    call.timeout().timeout(20, TimeUnit.SECONDS)
                    call.execute().use { response ->
                        val body = response.body
                        if (!response.isSuccessful || body == null) throw IOException("Cannot read releases")
                        latestPreviewUpdate(body.string(), currentVersion)
                    }
                }
                if (update == null) {
                    AppUpdateState.UpToDate
                } else {
                    AppUpdateState.Available(update)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Network errors, bad JSON and the requireNotNull in latestPreviewUpdate all end
                // here.
                AppUpdateState.CheckFailed
            }
        }
    }

    fun dismiss() {
        // Only an offer or a ready APK can be dismissed; a running check or download keeps its
        // state.
        when (status.value) {
            is AppUpdateState.Available,
            is AppUpdateState.Ready -> Unit
            else -> return
        }
        status.value = AppUpdateState.Idle
    }

    fun download() {
        val offer = status.value as? AppUpdateState.Available ?: return
        // The offer is replaced at once, so a repeated call finds no Available state and returns.
        status.value = AppUpdateState.Downloading(0)
        scope.launch {
            status.value = try {
                val apk = runInterruptible(Dispatchers.IO) { downloadApk(offer.release) }
                AppUpdateState.Ready(offer.release, apk)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed download or verification returns to the offer, marked as failed.
                Log.w("AppUpdates", "Could not download or verify the APK", error)
                AppUpdateState.Available(offer.release, downloadFailed = true)
            }
        }
    }

    fun install(context: Context) {
        val ready = status.value as? AppUpdateState.Ready ?: return
        // The cached file may have been removed since it was verified, so the user is sent back to
        // the offer to download it again.
        if (!ready.apk.isFile) {
            status.value = AppUpdateState.Available(ready.release, downloadFailed = true)
            return
        }
        try {
            // Without permission the user is sent to the settings page, and the state records
            // AllowSource so that the UI can ask for another install call afterwards.
            if (!app.packageManager.canRequestPackageInstalls()) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ),
                )
                status.value = AppUpdateState.Ready(
                    ready.release,
                    ready.apk,
                    UpdateInstallIssue.AllowSource,
                )
                return
            }
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.photo", ready.apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, APK_MIME_TYPE)
                    // Lets the installer read the file through the content URI without any other
                    // file access.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            // Reissued without an issue, which clears any earlier AllowSource or
            // InstallerUnavailable.
            status.value = AppUpdateState.Ready(ready.release, ready.apk)
        } catch (_: ActivityNotFoundException) {
            status.value = AppUpdateState.Ready(
                ready.release,
                ready.apk,
                UpdateInstallIssue.InstallerUnavailable,
            )
        } catch (_: SecurityException) {
            status.value = AppUpdateState.Ready(
                ready.release,
                ready.apk,
                UpdateInstallIssue.InstallerUnavailable,
            )
        }
    }

    private fun downloadApk(update: PreviewUpdate): File {
        val dir = File(app.cacheDir, "app-updates").apply { mkdirs() }
        // Naming the cached file by its expected digest lets a completed earlier download be
        // reused. It is reused only when both its size and its hash still match, and it is still
        // run through verifyPackage.
        val target = File(dir, "${update.sha256}.apk")
        if (target.length() == update.size &&
            target.inputStream().use { it.sha256() } == update.sha256) {
            verifyPackage(target, update)
            return target
        }
        // The part file is created in the same directory, so the final renameTo stays within one
        // file system.
        val temporary = File.createTempFile("lexi-part-", ".apk", dir)
        try {
            val request = Request.Builder()
                .url(
                    "$RELEASES_DOWNLOAD/" +
                        "${update.tag}/${update.apkName}",
                )
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw IOException("Cannot download update")
                body.byteStream().use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        // The hash is computed while the bytes are written, so the file is not
                        // read a second time.
                        val buffer = ByteArray(65_536)
                        var written = 0L
                        var lastProgress = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // Stops as soon as the stream exceeds the published size instead of
                            // filling the cache.
                            if (written > update.size) throw IOException("Unexpected update size")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Progress is published only when the whole percentage changes and
                            // stays below 100 until the download is verified.
                            val progress = ((written.toDouble() / update.size) * 100)
                                .toInt()
                                .coerceAtMost(99)
                            // lastProgress starts at 0 to match Downloading(0). For example, a
                            // size of 1,000,000 and 505,000 bytes written gives 50, and the final
                            // byte gives 100, which is capped at 99.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                status.value = AppUpdateState.Downloading(progress)
                            }
                        }
                        // A short stream is caught by the size check, and any content change is
                        // caught by the digest check.
                        if (written != update.size || digest.digest().hex() != update.sha256) {
                            throw IOException("Update checksum mismatch")
                        }
                    }
                }
            }
            verifyPackage(temporary, update)
            // The archive is verified before the rename, so only a checked APK ever appears under
            // the digest name.
            if (!temporary.renameTo(target)) throw IOException("Cannot save update")
            return target
        } finally {
            // Removes the part file after any failure. After a successful rename nothing remains
            // at this path.
            temporary.delete()
        }
    }

    // Rejects an APK unless its package name, version name, a higher version code and its signing
    // certificates match the installed app.
    private fun verifyPackage(apk: File, update: PreviewUpdate) {
        val archive = app.packageManager.getPackageArchiveInfo(apk.path, signingFlags())
            ?: throw IOException("Invalid update APK")
        val archiveSigners = archive.currentSignatures()
        // Requiring a non-empty signer set keeps two empty sets from comparing equal, and set
        // equality ignores the order of the certificates.
        val valid = archive.packageName == app.packageName &&
            archive.versionName == update.versionName &&
            PackageInfoCompat.getLongVersionCode(archive) > PackageInfoCompat.getLongVersionCode(installed) &&
            archiveSigners.isNotEmpty() &&
            archiveSigners == installed.currentSignatures()
        if (!valid) throw IOException("APK is incompatible with this installation")
    }
}

private const val RELEASES_API = "https://api.github.com/repos/example-owner/Lexi/releases?per_page=100"
private const val RELEASES_DOWNLOAD = "https://github.com/example-owner/Lexi/releases/download"
/**
 * Accepts for example 1.4.0-preview and rejects leading zeros such as 01.4.0-preview.
 */
private val versionPattern = Regex("(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)-preview")
/**
 * Only lowercase hexadecimal with exactly 64 digits passes, the same form that hex produces, so
 * the string comparisons in downloadApk are exact.
 */
private val digestPattern = Regex("sha256:[0-9a-f]{64}")
private const val PREVIEW_PACKAGE = "io.github.brasarix.lexi.refactorcheck"
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
/**
 * Fields of the release JSON that GitHubRelease does not declare are skipped instead of failing
 * the decode.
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

/**
 * The string is encoded as UTF-8 by byteInputStream before hashing.
 */
internal fun String.sha256(): String = byteInputStream().sha256()

/**
 * Each byte gives two digits, and negative bytes format as unsigned, so -1 becomes ff.
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

internal fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and later the signing certificates are read; on older releases the deprecated
        // signatures field is used.
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    }

internal fun PackageInfo.currentSignatures(): Set<Signature> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only the certificates that sign the current APK contents are compared; a null signing
        // info gives an empty set, which verifyPackage rejects.
        signingInfo?.apkContentsSigners.orEmpty()
    } else {
        @Suppress("DEPRECATION") signatures.orEmpty()
    }.toSet()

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
    // Throws when the installed version is not a preview version; check reports that as
    // CheckFailed.
    val installed = requireNotNull(previewVersion(installedVersion))
    return releaseJson.decodeFromString(ListSerializer(GitHubRelease.serializer()), json)
        .asSequence()
        .filterNot { it.draft }
        .mapNotNull { release ->
            if (!release.tag.startsWith("v")) return@mapNotNull null
            val version = previewVersion(release.tag.removePrefix("v")) ?: return@mapNotNull null
            // Only strictly newer versions stay: with 1.2.0-preview installed, v1.2.0-preview is
            // skipped and v1.3.0-preview is kept.
            if (version <= installed) return@mapNotNull null
            // The asset must be named after the tag, for example Lexi-v1.3.0-preview.apk, fully
            // uploaded and non-empty.
            val asset = release.assets.firstOrNull {
                it.name == "Lexi-${release.tag}.apk" &&
                    it.state == "uploaded" && it.size > 0
            } ?: return@mapNotNull null
            // A release without a well-formed digest is skipped, because download cannot verify it
            // without one.
            val digest = asset.digest?.takeIf(digestPattern::matches) ?: return@mapNotNull null
            // The arguments are the tag, the release notes (empty when the body is null), the APK
            // name, its size and the bare hex digest.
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
