/*
 * Drives the module through Host against Robolectric's permissions, providers and notifications,
 * checking what each function returns and which events each action sends.
 */
package expo.modules.locationgps

import android.Manifest.permission.*
import android.app.NotificationManager
import android.location.LocationManager.*
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import report.ReportServer

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val host = Host()

  private fun flags(foreground: Boolean, background: Boolean) =
      mapOf("foreground" to foreground, "background" to background)

  @Test
  fun checkPermissions() {
    assertEquals(flags(false, false), host.callAsync("checkPermissions"))
    // Coarse alone already counts as foreground here.
    host.app.grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    assertEquals(flags(true, true), host.callAsync("checkPermissions"))
    // Without a context the promise is rejected, and the stub promise settles with the code.
    assertEquals("ERR_PERMISSIONS", Host(reactContext = null).callAsync("checkPermissions"))
  }

  @Test
  fun requestPermissions() {
    host.app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    assertEquals(flags(true, false), host.callAsync("requestPermissions"))
    host.app.denyPermissions(ACCESS_FINE_LOCATION)
    // Coarse is still granted, yet foreground is false, unlike in checkPermissions.
    assertEquals(flags(false, false), host.callAsync("requestPermissions"))
    assertEquals("ERR_PERMISSIONS", Host(permissions = null).callAsync("requestPermissions"))
  }

  @Test
  fun isGpsEnabled() {
    host.locationManager.setProviderEnabled(GPS_PROVIDER, false)
    host.locationManager.setProviderEnabled(NETWORK_PROVIDER, true)
    // GPS is off but network is on, and isGpsEnabled still answers true.
    assertEquals(true, host.call("isGpsEnabled"))
    host.locationManager.setProviderEnabled(NETWORK_PROVIDER, false)
    assertEquals(false, host.call("isGpsEnabled"))
  }

  @Test
  fun startGpsSendsFixesAndUpdatesItsNotificationUntilStopGps() {
    host.locationManager.setProviderEnabled(GPS_PROVIDER, false)
    // The check runs before any service start is requested.
    assertThrows(GpsDisabledException::class.java) { host.call("startGps", mapOf<String, Any>()) }
    assertNull(host.app.nextStartedService)

    host.locationManager.setProviderEnabled(GPS_PROVIDER, true)
    host.call("startGps", mapOf("interval" to 1000))
    val service = host.startRequestedService()
    host.feed(GPS_PROVIDER, 52.5, speed = 3f)
    host.feed(NETWORK_PROVIDER, 48.1)
    val gps = listOf(52.5, 3.0, "gps", "moving")
    // Fixes arrive in feed order; the network fix has no speed, so its speed is null and its
    // motion stationary.
    for (expected in listOf(gps, listOf(48.1, null, "network", "stationary"))) {
      val event = host.awaitEvent("onLocationUpdate")
      assertEquals(expected, listOf("lat", "speed", "source", "motionState").map(event::get))
    }
    assertEquals(true, host.call("isRunning"))
    host.call("updateNotification", "Run", "3 km")
    val notifications = host.context.getSystemService(NotificationManager::class.java)
    // Only the foreground notification exists, and updateNotification redrew it under the same id.
    val shown = shadowOf(shadowOf(notifications).allNotifications.single())
    assertEquals(listOf("Run", "3 km"), listOf(shown.contentTitle, shown.contentText))

    host.call("stopGps")
    assertNotNull(host.app.nextStoppedService)
    // Robolectric records the stop but does not destroy the service itself, so onDestroy is run
    // here.
    service.destroy()
    assertEquals(false, host.call("isRunning"))
    host.feed(GPS_PROVIDER, 52.6)
    // After onDestroy the service is unsubscribed, so a new fix produces no event.
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun gpsListenerSendsUnknownMotionUntilStopped() {
    host.call("startGpsListener", 5L)
    host.feed(GPS_PROVIDER, 52.5, speed = 3f)
    // The listener path reports unknown even with a speed of 3.
    assertEquals("unknown", host.awaitEvent("onLocationUpdate")["motionState"])
    host.call("stopGpsListener")
    host.feed(GPS_PROVIDER, 52.6)
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun reportsEachServiceFixToTheConfiguredUrl() {
    val server = ReportServer(0)
    val config = mapOf("url" to server.url, "headers" to mapOf("X-Api-Key" to "k1"))
    host.call("startGps", mapOf("reportConfig" to config))
    val service = host.startRequestedService()
    host.feed(GPS_PROVIDER, 52.5)
    // Each fix reaches the server with the configured headers and its JSON body.
    val (headers, body) = server.received.poll(5, SECONDS)!!
    assertEquals("k1", headers.getFirst("X-Api-Key"))
    assertEquals(52.5, JSONObject(body).getDouble("lat"), 0.0)
    assertEquals(mapOf("success" to true, "status" to 200), host.awaitEvent("onReportResult"))

    // Swapping the path gives 404, since the server handles only /report; headers are omitted, so
    // the stored ones are cleared.
    host.call("configureReporting", mapOf("url" to server.url.replace("report", "none")))
    host.feed(GPS_PROVIDER, 52.6)
    assertEquals(mapOf("success" to false, "status" to 404), host.awaitEvent("onReportResult"))

    // The socket is closed at once, so connecting to its port fails and the error branch runs.
    val closedPort = ServerSocket(0).use { it.localPort }
    host.call("configureReporting", mapOf("url" to "http://127.0.0.1:$closedPort/"))
    host.feed(GPS_PROVIDER, 52.6)
    val failed = host.awaitEvent("onReportResult")
    assertEquals(false, failed["success"])
    assertNotNull(failed["error"])

    // An empty url turns reporting off, yet location updates still arrive.
    host.call("configureReporting", mapOf("url" to ""))
    host.feed(GPS_PROVIDER, 52.7)
    host.awaitEvent("onLocationUpdate")
    assertNull(host.events.poll(1, SECONDS))
    service.destroy()
  }
}
