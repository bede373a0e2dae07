/*
 * Runs one full session against the test host and prints each result: permissions before and after
 * granting, the GPS check, a start that reports to a local server, two fixes and a stop.
 */
package expo.modules.locationgps

import android.Manifest.permission.*
import android.location.LocationManager.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import report.ReportServer

/** The start: runs the module in its stand-in host, with Robolectric as Android. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host()
    // The report.port system property fixes the port; when it is unset, 0 lets the system pick a
    // free one.
    val server = ReportServer(Integer.getInteger("report.port", 0))
    println("checkPermissions -> ${host.callAsync("checkPermissions")}")
    // The user taps Allow.
    host.app.grantPermissions(
        ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    println("requestPermissions -> ${host.callAsync("requestPermissions")}")
    host.locationManager.setProviderEnabled(GPS_PROVIDER, true)
    println("isGpsEnabled -> ${host.call("isGpsEnabled")}")
    host.call("startGps", mapOf("interval" to 1000, "reportConfig" to mapOf("url" to server.url)))
    println("startGps: reporting to ${server.url}")
    // startGps only queues the start; building the service here is what runs onStartCommand.
    val service = host.startRequestedService()
    host.feed(GPS_PROVIDER, 52.52, 3.5f)
    host.feed(NETWORK_PROVIDER, 52.53)
    // There is one report result per fed fix; awaitEvent skips the location updates in between.
    host.awaitEvent("onReportResult")
    host.awaitEvent("onReportResult")
    println("isRunning -> ${host.call("isRunning")}")
    host.call("stopGps")
    // Robolectric only records the stop request, so onDestroy is run here when a stop was
    // requested.
    if (host.app.nextStoppedService != null) service.destroy()
    println("after stopGps, isRunning -> ${host.call("isRunning")}")
  }
}
