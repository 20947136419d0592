package io.github.brasarix.lexi

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which the Robolectric host lacks; not the
 * platform's key store. Its KeyStore holds the AES keys made through its KeyGenerator, in memory for
 * the run, under the alias of the KeyGenParameterSpec they were made with. Ciphers stay the JDK's.
 * [AndroidKeyStoreListener] registers it once for every test run and the start (see pom.xml).
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGenerator::class.java.name)
    }
}

private val madeKeys = ConcurrentHashMap<String, SecretKey>()

class StandInKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = madeKeys[alias]
    override fun engineContainsAlias(alias: String) = madeKeys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = madeKeys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { madeKeys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(madeKeys.keys)
    override fun engineSize() = madeKeys.size
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are made with this provider's KeyGenerator")
}

class StandInAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 128

    /** Takes Android's KeyGenParameterSpec, read by name: the sandbox loads its own copy of that class. */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        fun read(name: String) = runCatching { params.javaClass.getMethod(name).invoke(params) }.getOrNull()
        alias = read("getKeystoreAlias") as? String ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
        bits = (read("getKeySize") as Int).takeIf { it > 0 } ?: 128
    }

    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

    override fun engineGenerateKey(): SecretKey {
        val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
        madeKeys[alias ?: throw IllegalStateException("not initialised")] = key
        return key
    }
}

/** Surefire's run listener (pom.xml): registers the stand-in before the first test or start runs. */
class AndroidKeyStoreListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
}
