// Stand-in for the phone's Android Keystore (a device), which Robolectric doesn't have: real EC key
// pairs from the JDK, kept in memory under their alias. It checks no biometric; the prompt does.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        // Generating under an alias replaces the key there.
        override fun generateKeyPair(): KeyPair {
            val gen = KeyPairGenerator.getInstance("EC")
            // Only the spec's curve is used. Its purposes, digests and authentication settings are
            // ignored, whereas the real store enforces them when the key is used.
            gen.initialize(spec.algorithmParameterSpec)
            return gen.generateKeyPair().also { keys[spec.keystoreAlias] = it }
        }
    }

    // Carries the public key of an entry, as the real store's certificate does.
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * Encoding throws here, while the real store's certificate returns its X.509 encoding.
         */
        override fun getEncoded() = unsupported()
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, sigProvider: String) = unsupported()
        override fun toString() = "KeyCertificate($key)"
    }

    class Store : KeyStoreSpi() {
        /**
         * Any stream is accepted here, while the real store throws for a non-null one.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            keys[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        // The module calls none of these.
        override fun engineGetKey(alias: String, password: CharArray?) = unsupported()
        override fun engineGetCertificateChain(alias: String) = unsupported()
        override fun engineGetCertificate(alias: String) = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineContainsAlias(alias: String) = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    private companion object {
        val keys = HashMap<String, KeyPair>()

        fun unsupported(): Nothing = throw UnsupportedOperationException()
    }
}
