/*
 * Test host that loads the module named in expo-module.config.json, gives it an AppContext whose
 * events are queued, and calls its registered functions by name. It also plays Android through
 * Robolectric: it starts the service the module asked for and feeds fixes to the shadow
 * LocationManager. It idles the main looper so that listeners receive those fixes.
 */
package expo.modules.locationgps

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import expo.modules.interfaces.permissions.ContextPermissions
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: loads the module, calls it by name as JS would, and plays the OS. */
class Host(
    reactContext: Context? = RuntimeEnvironment.getApplication(),
    permissions: Permissions? = reactContext?.let(::ContextPermissions),
) {
  /**
   * The shadows always use the application, even when reactContext is null, so error-path hosts
   * can still fake grants.
   */
  val context = RuntimeEnvironment.getApplication()
  val app = shadowOf(context)
  val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
  /**
   * A blocking queue, because report results arrive from the service's worker thread.
   */
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  private val config = JSONObject(File("expo-module.config.json").readText())
  private val module =
      Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
          .getDeclaredConstructor()
          .newInstance() as Module

  /**
   * Initializers run in textual order, so appContext is set before definition() is called below.
   */
  init {
    module.appContext =
        AppContext(reactContext, permissions) { name, body ->
          println("event $name: $body")
          events += name to body
        }
  }

  private val functions = module.definition().functions

  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args)

  fun callAsync(name: String): Any? {
    var outcome: Any? = null
    // The outcome is whatever the function settled the promise with before returning, or null if
    // it has not; a rejection gives its code, such as ERR_PERMISSIONS.
    call(name, Promise { outcome = it })
    return outcome
  }

  /**
   * Builds the service from the intent that startGps queued and runs onCreate and onStartCommand.
   */
  fun startRequestedService() =
      Robolectric.buildService(LocationForegroundService::class.java, app.nextStartedService)
          .create()
          .startCommand(0, 1)

  /** Feeds a fix, then lets 5 s pass. */
  fun feed(provider: String, lat: Double, speed: Float? = null) {
    val fix = Location(provider)
    fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    fix.time = System.currentTimeMillis()
    fix.latitude = lat
    fix.longitude = 13.4
    speed?.let { fix.speed = it }
    locationManager.simulateLocation(fix)
    // Idling delivers the fix to listeners on the main looper and lets a 1000 ms interval lapse
    // before the next fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
  }

  fun awaitEvent(name: String): Map<String, Any?> {
    // Waits up to 5 s and fails on timeout through !!; events with other names are dropped.
    val (eventName, body) = events.poll(5, TimeUnit.SECONDS)!!
    return if (eventName == name) body else awaitEvent(name)
  }
}
