/*
 * Plays the Expo host and the phone under Robolectric to run the module once from end to end.
 * setUpPhone installs the in-memory key store and a strong biometric. startActivity gives a
 * resumed activity for the prompt, and loadModule hands both to a new module and returns its
 * definition. The three functions are then called in order, each followed by touchSensor, so a
 * prompt shown by sign is approved and its promise settles before the next step.
 */
package biometric

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.fragment.app.FragmentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.security.Security

// The start: does the Expo host's part for an app that calls isAvailable, createKey and sign, and
// prints what each promise settled with. Run: mvn -q test -Dtest=BiometricKeyExample
// -Dchallenge=<base64> -Dtitle=<text> -Dcancel=<text>
@RunWith(RobolectricTestRunner::class)
class BiometricKeyExample {
    @Test
    fun run() {
        setUpPhone(enrolled = true)
        val module = loadModule(RuntimeEnvironment.getApplication(), startActivity())
        // A property that isn't set is passed as an empty string, not null.
        val signArgs = listOf("challenge", "title", "cancel").map { System.getProperty(it) ?: "" }
        // createKey has to come before sign; the tests show sign rejecting with key_invalidated
        // when no key is stored.
        for ((name, args) in listOf("isAvailable" to listOf(), "createKey" to listOf(), "sign" to signArgs)) {
            module.call(name, args, object : Promise {
                override fun resolve(value: Any?) = println("$name: $value")

                override fun reject(exception: CodedException) =
                    println("$name: rejected ${exception.code}: ${exception.message}")
            })
            // After a call that shows no prompt, this only drains the main looper.
            touchSensor()
        }
    }
}

// The phone: its key store, and a strong biometric enrolled or not.
fun setUpPhone(enrolled: Boolean) {
    // KeyStore.getInstance("AndroidKeyStore") finds this provider by its name. Adding it again in
    // the same JVM returns -1 and keeps the first one.
    Security.addProvider(AndroidKeyStoreProvider())
    val manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
    Shadow.extract<ShadowBiometricManager>(manager).apply {
        setCanAuthenticate(enrolled)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }
}

fun startActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

// What the Expo host does when the app loads the module.
fun loadModule(reactContext: Context?, activity: Activity?) =
    BiometricKeyModule().apply { appContext = AppContext(reactContext, activity) }.definition()

// The user's finger on the sensor, when a prompt is showing.
fun touchSensor() {
    // The first idle runs the posted work that shows the prompt. The second runs the callbacks
    // from the successful touch, which settle the promise.
    ShadowLooper.idleMainLooper()
    if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    ShadowLooper.idleMainLooper()
}
