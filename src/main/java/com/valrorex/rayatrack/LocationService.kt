/*
 * Runs a foreground service that sends device location fixes as JSON POST requests to a tracking
 * endpoint. onStartCommand shows the ongoing notification and registers the service as listener on
 * every enabled non-passive provider. Each fix then reaches onLocationChanged, which stores it in
 * last and sends it if an SOS is pending or the stored "tracking" flag is on. send reads the token
 * and base URL from shared preferences and posts on one background thread. A STOP action
 * unregisters the listener and ends the service.
 */
package com.valrorex.rayatrack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class LocationService : Service(), LocationListener {

    /**
     * One worker thread, so posts run one at a time in the order fixes arrive; onDestroy shuts it
     * down.
     */
    private val net = Executors.newSingleThreadExecutor()
    private val prefs by lazy { getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE) }
    private val lm by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Newest fix seen by this instance, reused when an SOS arrives while the service is already
     * running.
     */
    private var last: Location? = null
    /**
     * Set by an SOS start and cleared by the next fix, so exactly one fix is sent flagged as SOS.
     */
    private var sos = false

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Returns before the notification or listener setup, so a STOP never registers anything.
        if (intent?.action == "com.valrorex.rayatrack.STOP") { stop(); return START_NOT_STICKY }
        // From Android O a notification must name an existing channel, so "track" is created
        // before startForeground uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("track", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, NotificationCompat.Builder(this, "track").setSmallIcon(R.drawable.ic_stat_track)
            .setContentTitle(getString(R.string.app_name)).setContentText("Tracking aktiv — Standort wird gesendet.").setOngoing(true).build())
        // Subtracting from the list drops the passive provider and keeps only providers that
        // produce their own fixes.
        val providers = lm.getProviders(true) - LocationManager.PASSIVE_PROVIDER
        // Updates come at most every 10000 ms and only after 10 m of movement.
        providers.forEach { lm.requestLocationUpdates(it, 10000L, 10f, this) }
        if (intent?.action == "com.valrorex.rayatrack.SOS") {
            sos = true
            (last ?: providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })?.let { onLocationChanged(it) }
        }
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        last = l
        // The SOS fix is sent once; if tracking is off, the service then stops, so an SOS without
        // tracking yields a single post.
        if (sos) { sos = false; send(l, true); if (!prefs.getBoolean("tracking", false)) stop() }
        else if (prefs.getBoolean("tracking", false)) send(l, false)
    }

    // abstract before API 30
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /**
     * Clears a pending SOS and removes the listener before the service stops itself.
     */
    private fun stop() { sos = false; lm.removeUpdates(this); stopForeground(true); stopSelf() }

    override fun onDestroy() { net.shutdown(); super.onDestroy() }

    private fun send(l: Location, sos: Boolean) {
        // Without a stored token nothing is sent.
        val token = prefs.getString("token", null) ?: return
        val url = URL((prefs.getString("base", null) ?: MainActivity.BASE) + "/api/track/location")
        // The JSON is built on the calling thread, so the worker gets fixed values; accuracy is
        // widened from Float to Double.
        val json = JSONObject().put("lat", l.latitude).put("lon", l.longitude).put("accuracy", l.accuracy.toDouble()).put("time", l.time).put("sos", sos)
        net.execute {
            try {
                val c = url.openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Authorization", "Bearer $token")
                c.doOutput = true; c.connectTimeout = 15000; c.readTimeout = 15000
                c.outputStream.use { it.write(json.toString().toByteArray()) }
                // Reading responseCode makes the request complete before the connection is closed.
                c.responseCode; c.disconnect()
            } catch (e: Exception) {}
        }
    }
}
