/*
 * Exposes Android location features to JavaScript as an Expo module: permission checks and
 * requests, a foreground GPS service, a standalone listener, notification text and
 * server-reporting setup. Most functions get the React context from appContext and delegate to
 * static-style calls on LocationForegroundService. Location fixes and report results come back
 * through callbacks, which the module re-emits as the "onLocationUpdate" and "onReportResult"
 * events. Permission requests are chained, so background location is asked for only after fine
 * location is granted. startGps checks the GPS provider only when the service is not already
 * running.
 */
package expo.modules.locationgps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoLocationGpsModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ExpoLocationGps")

    // These names must match the strings passed to sendEvent below, or JS listeners never receive
    // the payloads.
    Events("onLocationUpdate", "onReportResult")

    AsyncFunction("requestPermissions") { promise: Promise ->
      requestLocationPermissions(promise)
    }

    AsyncFunction("checkPermissions") { promise: Promise ->
      checkLocationPermissions(promise)
    }

    // ── Foreground service ─────────────────────────────────────────────────

    Function("startGps") { options: Map<String, Any?> ->
      startGpsService(options)
    }

    Function("stopGps") {
      stopGpsService()
    }

    Function("isRunning") {
      LocationForegroundService.isRunning()
    }

    // Resolves false when there is no context or LocationManager. Otherwise it is true if either
    // GPS or network is on, a looser test than startGps, which requires the GPS provider itself.
    Function("isGpsEnabled") {
      val ctx = appContext?.reactContext
      val lm = ctx?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
      if (lm == null) {
        false
      } else {
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      }
    }

    // ── Listener (updates delivered via JS event emitter) ──────────────────

    Function("startGpsListener") { distanceFilterM: Long ->
      val ctx = appContext?.reactContext
          ?: throw CodedException("React context not available")
      // Each raw location and source is wrapped in a FusedLocation with the fixed third value
      // "unknown". It then goes out through the same onLocationUpdate event that the service path
      // uses.
      LocationForegroundService.startGpsListener(ctx, distanceFilterM) { location, source ->
        sendLocationUpdate(
            LocationForegroundService.FusedLocation(location, source, "unknown")
        )
      }
    }

    Function("stopGpsListener") {
      val ctx = appContext?.reactContext
          ?: throw CodedException("React context not available")
      LocationForegroundService.stopGpsListener(ctx)
    }

    // ── Notification control ──────────────────────────────────────────────────
    Function("updateNotification") { title: String, text: String ->
      val ctx = appContext?.reactContext
          ?: throw CodedException("React context not available")
      LocationForegroundService.updateNotification(ctx, title, text)
    }

    // ── Server reporting ──────────────────────────────────────────────────────
    Function("configureReporting") { config: Map<String, Any?> ->
      val ctx = appContext?.reactContext
          ?: throw CodedException("React context not available")
      LocationForegroundService.configureReporting(ctx, config)
    }

  }

  /**
   * Only reads the current grants and never prompts. The promise is rejected with ERR_PERMISSIONS
   * when no context exists.
   */
  private fun checkLocationPermissions(promise: Promise) {
    val ctx = appContext?.reactContext
    if (ctx == null) {
      promise.reject("ERR_PERMISSIONS", "React context not available", null)
      return
    }

    val fineGranted =
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    val coarseGranted =
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Either fine or coarse is enough to count as foreground access.
    val foreground = fineGranted || coarseGranted
    // Before Android Q there is no separate background permission, so background simply mirrors
    // foreground.
    val background =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContextCompat.checkSelfPermission(
              ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
              PackageManager.PERMISSION_GRANTED
        } else {
          foreground
        }
    promise.resolve(mapOf("foreground" to foreground, "background" to background))
  }

  private fun getPermissionModule(): Permissions? = appContext?.permissions

  private fun requestLocationPermissions(promise: Promise) {
    val permModule = getPermissionModule()
    if (permModule == null) {
      promise.reject("ERR_PERMISSIONS", "Permissions module not available", null)
      return
    }

    // Fine and coarse are requested together, but only the fine status is inspected. A grant of
    // coarse alone therefore resolves foreground false.
    permModule.askForPermissions(
        { result ->
          val fineStatus = result[Manifest.permission.ACCESS_FINE_LOCATION]?.status

          if (fineStatus == PermissionsStatus.GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // Background is requested in a second prompt, and only after fine is granted. The
              // promise resolves exactly once, inside whichever branch is reached.
              permModule.askForPermissions(
                  { bgResult ->
                    val bgStatus = bgResult[Manifest.permission.ACCESS_BACKGROUND_LOCATION]?.status
                    val bgGranted =
                        bgStatus == PermissionsStatus.GRANTED
                    promise.resolve(mapOf("foreground" to true, "background" to bgGranted))
                  },
                  Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
              promise.resolve(mapOf("foreground" to true, "background" to true))
            }
          } else {
            promise.resolve(mapOf("foreground" to false, "background" to false))
          }
        },
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION)
  }

  // ── Shared: send a fused LocationUpdate event to JS ─────────────────────
  // Called by both the foreground-service listener and the startGpsListener path.
  private fun sendLocationUpdate(fused: LocationForegroundService.FusedLocation) {
    sendEvent("onLocationUpdate", fused.toMap())
  }

  // ── Service start/stop ──────────────────────────────────────────────────

  private fun startGpsService(options: Map<String, Any?>) {
    val ctx = appContext?.reactContext
        ?: throw GpsDisabledException("React context not available")

    // Falls back to 2000 ms when "interval" is absent or not numeric. A JS value of 5000.0 arrives
    // as a Number and becomes 5000L.
    val intervalMs = (options["interval"] as? Number)?.toLong() ?: 2000L

    // Don't re-check GPS provider if service is already running.
    if (LocationForegroundService.isRunning()) {
      // Calling start again on a running service passes the new interval and fresh callbacks. This
      // path skips both the provider check and any reportConfig in options.
      LocationForegroundService.start(
          context = ctx,
          intervalMs = intervalMs,
          onUpdate = { fused -> sendLocationUpdate(fused) },
          onReportResult = { payload -> sendEvent("onReportResult", payload) },
      )
      return
    }

    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: throw GpsDisabledException("LocationManager not available")

    // Only the GPS provider is accepted here. The thrown exception surfaces to JS as an error from
    // the synchronous startGps call.
    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      throw GpsDisabledException("GPS provider is disabled on this device")
    }

    // Apply reporting config from JS if provided
    @Suppress("UNCHECKED_CAST")
    val reportConfig = options["reportConfig"] as? Map<String, Any?>
    // Reporting is configured before start, so the settings are in place before the service is
    // launched.
    if (reportConfig != null) {
      LocationForegroundService.configureReporting(ctx, reportConfig)
    }

    LocationForegroundService.start(
        context = ctx,
        intervalMs = intervalMs,
        onUpdate = { fused -> sendLocationUpdate(fused) },
        onReportResult = { payload -> sendEvent("onReportResult", payload) },
    )
  }

  private fun stopGpsService() {
    // With no React context this returns silently and leaves any running service untouched.
    val ctx = appContext?.reactContext ?: return
    LocationForegroundService.stop(ctx)
  }
}
