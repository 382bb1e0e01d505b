// Stand-in for the Expo modules host (expo-modules-core): a module, the definition it builds, and
// the host's call of one of its functions by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
    // Set by the host before it calls the module's functions.
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
    var name = ""
        private set
    private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    // The value the body returns resolves the promise.
    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    // The body settles the promise itself.
    @Suppress("UNCHECKED_CAST")
    fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise) }
    }

    // The host's call from JavaScript: a CodedException thrown by the body rejects the promise.
    fun call(name: String, args: List<Any?>, promise: Promise) {
        try {
            // Only a CodedException rejects the promise here and any other exception reaches the
            // caller, while Expo rejects the promise for any exception.
            functions.getValue(name)(args, promise)
        } catch (e: CodedException) {
            promise.reject(e)
        }
    }
}
