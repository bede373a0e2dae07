/*
 * A CodedException carrying only a message; ModuleTest expects startGps to throw it while GPS is
 * off.
 */
package expo.modules.locationgps

import expo.modules.kotlin.exception.CodedException

class GpsDisabledException(message: String) : CodedException(message)
