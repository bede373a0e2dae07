// Stand-in for the Expo modules runtime (the host, not rebuilt): its coded exception.
package expo.modules.kotlin.exception

/**
 * Keeps no error code, unlike Expo's CodedException.
 */
open class CodedException(message: String?) : Exception(message)
