// Stand-in for the Expo modules runtime (the host, not rebuilt): the app context and the promise.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions

/** What the host hands the module; its events go to onEvent. */
class AppContext(
    val reactContext: Context?,
    val permissions: Permissions?,
    val onEvent: (String, Map<String, Any?>) -> Unit,
)

/** Hands the host what is resolved, or the code that it is rejected with. */
class Promise(private val settle: (Any?) -> Unit) {
  fun resolve(value: Any?) = settle(value)

  /**
   * Drops the message and cause, which Expo's promise passes on to JavaScript.
   */
  fun reject(code: String, message: String?, cause: Throwable?) = settle(code)
}
