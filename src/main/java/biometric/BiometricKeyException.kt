package biometric

import expo.modules.kotlin.exception.CodedException

// Rejects the JavaScript promise with this code and message.
class BiometricKeyException(code: String, message: String) : CodedException(code, message)
