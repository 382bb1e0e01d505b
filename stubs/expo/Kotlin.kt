// Stand-in for the Expo modules host (expo-modules-core), which can't be built or loaded here:
// the context the host hands a module, and the promise that settles a JavaScript call.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException

/**
 * Both values are fixed at construction here, while the real AppContext looks up the current
 * activity each time it is read.
 */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)

interface Promise {
    fun resolve(value: Any?)

    fun reject(exception: CodedException)
}
