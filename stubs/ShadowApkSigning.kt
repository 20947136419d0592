package io.github.brasarix.lexi

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

/**
 * Stand-ins that let the platform's APK signature check run on the Robolectric host, not the
 * platform's own code. The verifier reads an APK through memory-mapped buffers that the host JVM
 * refuses (IllegalAccessError), so this reads the same bytes through a FileChannel; and
 * [ShadowParsedSigningInfo] gives the signers the platform parsed.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var source: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = source.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(source)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, field("mFilePosition") as Long + offset + buffer.position()) < 0) throw java.io.EOFException()
        }
        Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer.flip())
    }
}

/**
 * Robolectric's SigningInfo gives only the signers set on it; this one falls back to the signers
 * the platform parsed from an APK.
 */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var info: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: info.signingDetails.signatures
}
