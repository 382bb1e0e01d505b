/*
 * Checks the module's four behaviours against the in-memory key store and Robolectric's biometric
 * shadows. Each test resets the phone with setUpPhone, loads a fresh module definition and settles
 * calls through Settled, which keeps the resolved value or the rejection code. createKey resolves
 * with a Base64 X.509 public key. publicKey rebuilds it so the tests can check its curve, its
 * replacement and signatures made under it.
 */
package biometric

import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class BiometricKeyModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prompt = arrayOf("aGVsbG8=", "Punch in", "Not now")

    /**
     * Both fields stay null until the promise settles, so a null value means either unsettled or
     * resolved with null.
     */
    private class Settled : Promise {
        var value: Any? = null
        var code: String? = null

        override fun resolve(value: Any?) {
            this.value = value
        }

        override fun reject(exception: CodedException) {
            code = exception.code
        }
    }

    private fun ModuleDefinitionBuilder.settle(name: String, vararg args: Any?) =
        Settled().also { call(name, args.toList(), it) }

    /**
     * Fails with a ClassCastException when the promise did not resolve with a string.
     */
    private fun publicKey(base64: Any?): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(base64 as String, Base64.DEFAULT)))

    @Test
    fun isAvailableNeedsAStrongBiometricAndAReactContext() {
        setUpPhone(enrolled = true)
        assertEquals(true, loadModule(app, null).settle("isAvailable").value)
        // Without a React context, isAvailable resolves false even with a strong biometric
        // enrolled.
        assertEquals(false, loadModule(null, null).settle("isAvailable").value)
        setUpPhone(enrolled = false)
        assertEquals(false, loadModule(app, null).settle("isAvailable").value)
    }

    @Test
    fun createKeyMakesAP256KeyThatReplacesTheLastOne() {
        setUpPhone(enrolled = true)
        val module = loadModule(app, null)
        val first = publicKey(module.settle("createKey").value) as ECPublicKey
        // P-256's prime field.
        val p256 = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
        // Comparing the field prime pins the curve to P-256 rather than just any EC curve.
        assertEquals(p256, (first.params.curve.field as ECFieldFp).p)
        val second = publicKey(module.settle("createKey").value)
        assertNotEquals(first, second)
        // A KeyStore must be loaded before use. load(null) opens the in-memory map that the
        // provider shares with the module's key generation.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertEquals(second, (store.getEntry("orlabia.punch", null) as KeyStore.PrivateKeyEntry).certificate.publicKey)
    }

    @Test
    fun signAfterATouchGivesASignatureThatVerifiesUnderTheKey() {
        setUpPhone(enrolled = true)
        val module = loadModule(app, startActivity())
        val key = publicKey(module.settle("createKey").value)
        val signed = module.settle("sign", *prompt)
        // sign settles only after the prompt answers, so the looper is run first to show the
        // prompt.
        ShadowLooper.idleMainLooper()
        val shown = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("Punch in", shown.title)
        assertEquals("Not now", shown.negativeButtonText)
        touchSensor()
        // The verifier hashes hello, so this passes only if sign signed the decoded challenge with
        // the stored key.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update("hello".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(signed.value as String, Base64.DEFAULT)))
    }

    @Test
    fun signRejectsWithoutActivityChallengeKeyOrTouch() {
        setUpPhone(enrolled = true)
        val module = loadModule(app, startActivity())
        assertEquals("unavailable", loadModule(app, null).settle("sign", *prompt).code)
        // A one-character challenge is expected to reject with failed.
        assertEquals("failed", module.settle("sign", "A", "Punch in", "Not now").code)
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("orlabia.punch")
        // With the alias deleted, sign rejects with key_invalidated, so createKey must run again
        // before the cancel case.
        assertEquals("key_invalidated", module.settle("sign", *prompt).code)
        module.settle("createKey")
        val cancelled = module.settle("sign", *prompt)
        ShadowLooper.idleMainLooper()
        // A user cancel reported by the prompt becomes the cancelled code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        ShadowLooper.idleMainLooper()
        assertEquals("cancelled", cancelled.code)
    }
}
