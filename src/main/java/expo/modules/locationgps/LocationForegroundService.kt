/*
 * Tracks location in one of two ways: a foreground service subscribed to the GPS and network
 * providers, or a lighter GPS-only listener that the companion runs without the service. Shared
 * state sits in the companion. start() stores the interval and callbacks before asking Android for
 * the service, and onStartCommand reads them when it subscribes. Each service fix reaches
 * onLocationChanged, which hands a FusedLocation to onUpdate. When a url is stored, it also POSTs
 * the fix as JSON on a new thread and passes the outcome to onReportResult.
 */
package expo.modules.locationgps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class LocationForegroundService : Service(), LocationListener {

  /**
   * Pairs a fix with its provider name and a motion label; toMap gives the body used for both
   * events and reports.
   */
  data class FusedLocation(val location: Location, val source: String, val motionState: String) {
    // Missing altitude, accuracy or speed are sent as null, and the Float values are widened to
    // Double.
    fun toMap() =
        mapOf(
            "lat" to location.latitude,
            "lng" to location.longitude,
            "alt" to if (location.hasAltitude()) location.altitude else null,
            "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            "speed" to if (location.hasSpeed()) location.speed.toDouble() else null,
            "timestamp" to location.time,
            "source" to source,
            "motionState" to motionState,
        )
  }

  companion object {
    private const val CHANNEL_ID = "location_gps"
    private const val NOTIFICATION_ID = 1

    private var intervalMs = 2000L
    private var onUpdate: (FusedLocation) -> Unit = {}
    private var onReportResult: (Map<String, Any?>) -> Unit = {}
    /**
     * Holds only the startGpsListener registration, which is separate from the service's own and
     * outlives stop().
     */
    private var listener: LocationListener? = null
    /**
     * Set only by onStartCommand and cleared by onDestroy, so isRunning stays false after start()
     * until the system actually runs the service.
     */
    private var running = false
    private var title = "Location"
    private var text = "Tracking your location"

    fun isRunning() = running

    fun start(
        context: Context,
        intervalMs: Long,
        onUpdate: (FusedLocation) -> Unit,
        onReportResult: (Map<String, Any?>) -> Unit,
    ) {
      this.intervalMs = intervalMs
      this.onUpdate = onUpdate
      this.onReportResult = onReportResult
      // Android requires a service started this way to call startForeground soon after, which
      // onStartCommand does before subscribing.
      context.startForegroundService(Intent(context, LocationForegroundService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, LocationForegroundService::class.java))
    }

    fun startGpsListener(
        context: Context,
        distanceFilterM: Long,
        onLocation: (Location, String) -> Unit,
    ) {
      // Drops any earlier listener, so repeated calls never leave two registrations delivering
      // fixes.
      stopGpsListener(context)
      val gpsListener = LocationListener { onLocation(it, "${it.provider}") }
      listener = gpsListener
      // A minimum time of 0 leaves only the distance filter (5 gives 5.0 metres); fixes arrive on
      // the main thread.
      locationManager(context).requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          0L,
          distanceFilterM.toFloat(),
          gpsListener,
          Looper.getMainLooper())
    }

    fun stopGpsListener(context: Context) {
      listener?.let { locationManager(context).removeUpdates(it) }
      listener = null
    }

    fun updateNotification(context: Context, title: String, text: String) {
      this.title = title
      this.text = text
      // While stopped, the new text is only stored, and onStartCommand shows it when the service
      // next starts.
      if (running) notificationManager(context).notify(NOTIFICATION_ID, notification(context))
    }

    // An empty or missing url turns reporting off.
    fun configureReporting(context: Context, config: Map<String, Any?>) {
      // A url that is not a String is treated as missing too.
      val url = (config["url"] as? String)?.ifEmpty { null }
      // Headers are kept as a JSON string because shared preferences hold no maps; a missing or
      // non-map value stores {}, replacing earlier headers.
      val headers = JSONObject(config["headers"] as? Map<*, *> ?: emptyMap<String, String>())
      // Putting a null url removes the key, which makes onLocationChanged skip the report.
      prefs(context).edit().putString("url", url).putString("headers", headers.toString()).apply()
    }

    private fun locationManager(context: Context) =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun notificationManager(context: Context) =
        context.getSystemService(NotificationManager::class.java)!!

    private fun prefs(context: Context) =
        context.getSharedPreferences("expo_location_gps", Context.MODE_PRIVATE)

    private fun notification(context: Context): Notification =
        Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
  }

  override fun onBind(intent: Intent?) = null

  // start() calls this again while running, so a new interval takes effect.
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    running = true
    notificationManager(this).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW))
    startForeground(NOTIFICATION_ID, notification(this))
    val lm = locationManager(this)
    // Providers the device lacks are skipped, since requesting updates from an unknown provider
    // throws.
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
      if (provider in lm.allProviders) {
        lm.requestLocationUpdates(provider, intervalMs, 0f, this, Looper.getMainLooper())
      }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    // Removes both provider registrations of this service, but not the companion listener from
    // startGpsListener.
    locationManager(this).removeUpdates(this)
    running = false
    super.onDestroy()
  }

  override fun onLocationChanged(location: Location) {
    // Speed 3 m/s gives moving; 0.5 m/s or a fix without speed gives stationary.
    val motionState = if (location.hasSpeed() && location.speed >= 1f) "moving" else "stationary"
    val fused = FusedLocation(location, "${location.provider}", motionState)
    onUpdate(fused)
    val prefs = prefs(this)
    // Reporting settings are read for every fix, so configureReporting applies from the next fix
    // without a restart.
    val url = prefs.getString("url", null) ?: return
    val headers = JSONObject(prefs.getString("headers", "{}")!!)
    val body = JSONObject(fused.toMap()).toString().toByteArray()
    // The request runs off the main thread, where Android forbids network access.
    thread {
      val result =
          try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Configured headers are set after Content-Type, so one named Content-Type replaces
            // it.
            headers.keys().forEach { connection.setRequestProperty(it, headers.getString(it)) }
            connection.outputStream.use { it.write(body) }
            // Reading the code sends the request; any status outside 200..299, such as 404, gives
            // success false with that status.
            val status = connection.responseCode
            connection.disconnect()
            mapOf("success" to (status in 200..299), "status" to status)
          } catch (e: Exception) {
            // A refused connection or bad url gives no status, only the message, which may be
            // null.
            mapOf("success" to false, "error" to e.message)
          }
      // The callback runs on this worker thread, not on the main thread.
      onReportResult(result)
    }
  }
}
