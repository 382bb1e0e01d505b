// Stand-in for the Expo modules host (expo-modules-core): an error that rejects a JavaScript
// promise with its code and message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)
