// Stand-in for the Expo modules runtime (the host, not rebuilt): the members that the module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  var appContext: AppContext? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext?.onEvent?.invoke(name, body)
  }
}

/** Keeps the functions by name, so that the host can call them as JS would. */
@Suppress("UNCHECKED_CAST")
class ModuleDefinitionData {
  val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  // The host here reads the functions alone.
  fun Name(name: String) {}

  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <A, R> Function(name: String, body: (A) -> R) {
    functions[name] = { body(it[0] as A) }
  }

  fun <A, B, R> Function(name: String, body: (A, B) -> R) {
    functions[name] = { body(it[0] as A, it[1] as B) }
  }

  /**
   * Runs synchronously, with the caller's promise as its only argument; Expo creates the promise
   * itself.
   */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) = Function(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
