// Stand-in for androidx.core, served only as an AAR here: checkSelfPermission, answered by the
// context.
package androidx.core.content

import android.content.Context

object ContextCompat {
  fun checkSelfPermission(context: Context, permission: String) =
      context.checkSelfPermission(permission)
}
