// Stand-in for the Expo modules runtime (the host, not rebuilt): its permissions interface, and the
// host's implementation, which answers from what the Android context has granted.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

class ContextPermissions(private val context: Context) : Permissions {
  override fun askForPermissions(
      responseListener: PermissionsResponseListener,
      vararg permissions: String
  ) {
    // Answers at once from the current grants without asking, unlike Expo, which shows the system
    // dialog.
    responseListener.onResult(
        permissions.associateWith {
          val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
          PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
        })
  }
}
