/*
 * Robolectric tests drive MainActivity and LocationService through view clicks, stored
 * preferences, granted or denied permissions and the intents the activity starts. Each test seeds
 * the same shared preferences the app reads, builds the activity, then checks views, stored keys
 * and the last started service. The tracking test runs a local HTTP server that records each
 * posted location, and feeds LocationService fake fixes through the shadowed LocationManager.
 * Background work is awaited by idling the main looper and polling.
 */
package com.valrorex.rayatrack

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs of shared/jobs.md through MainActivity and LocationService; login and photos need the stand-in (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the activity and service use, so tests can seed a token or base
     * before start() and read results afterwards.
     */
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, 0)

    /**
     * setup() runs the activity through create, start and resume, so the views are ready when it
     * returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Runs the tasks queued on the paused main looper, including callbacks posted from background
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(check: () -> Boolean) {
        // Up to 300 rounds with 50 ms sleeps, so a condition gets roughly 15 seconds before the
        // test fails.
        repeat(300) { idle(); if (check()) return; Thread.sleep(50) }
        fail("nicht eingetreten")
    }
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    private fun Activity.login(password: String) = apply {
        findViewById<EditText>(R.id.inputEmail).setText("anna@rayatrack.test")
        findViewById<EditText>(R.id.inputPassword).setText(password)
        click(R.id.btnLogin)
        // The login button being enabled again is taken to mean the login request has finished.
        until { findViewById<Button>(R.id.btnLogin).isEnabled }
    }

    @Test fun startScreen() {
        var a = start().get()
        assertTrue(a.shown(R.id.loginPanel)); assertFalse(a.shown(R.id.trackPanel))
        assertEquals("RayaTrack Version 1.0", a.text(R.id.verLabel))
        a.click(R.id.btnLogin)
        assertEquals("E-Mail und Passwort eingeben.", a.text(R.id.loginHint))
        // A stored token before the second start makes the activity open on the tracking panel
        // without a login.
        prefs.edit().putString("token", "t").putString("email", "anna@rayatrack.test").apply()
        a = start().get()
        assertTrue(a.shown(R.id.trackPanel)); assertFalse(a.shown(R.id.loginPanel))
        assertEquals("anna@rayatrack.test", a.text(R.id.inputEmail))
        assertTrue(a.text(R.id.status).startsWith("Bereit."))
    }

    @Test fun login() {
        grant()
        val a = start().get().login("falsch")
        assertEquals("E-Mail oder Passwort falsch.", a.text(R.id.loginHint)); assertNull(prefs.getString("token", null))
        a.login("geheim123")
        assertTrue(a.shown(R.id.trackPanel)); assertTrue(a.text(R.id.status).startsWith("📡 Tracking aktiv"))
        assertEquals(MainActivity.BASE, prefs.getString("base", null))
        assertTrue(listOf("token", "jwt", "device_id", "user_id", "email").all { prefs.contains(it) })
        assertTrue(prefs.getInt("device_id", 0) > 0 && prefs.getInt("user_id", 0) > 0)
        // A successful login also starts LocationService with the START action.
        assertEquals("com.valrorex.rayatrack.START", shadowOf(app).nextStartedService.action)
    }

    @Test fun locationPermission() {
        prefs.edit().putString("token", "t").apply()
        val a = start().get()
        // Answers every requested permission with one result code; -1 is PERMISSION_DENIED and 0
        // is PERMISSION_GRANTED.
        fun answer(result: Int) = shadowOf(a).lastRequestedPermission.let { a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { result }) }
        a.click(R.id.btnStart); answer(-1)
        assertEquals("Standort-Berechtigung wird benötigt.", a.text(R.id.status))
        assertNull(shadowOf(app).nextStartedService)
        a.click(R.id.btnSos); grant(); answer(0)
        assertEquals("com.valrorex.rayatrack.SOS", shadowOf(app).nextStartedService.action)
        // SOS starts the service but leaves the tracking flag off, so the service stops after one
        // send.
        assertFalse(prefs.getBoolean("tracking", false))
    }

    @Test fun deepLinks() {
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/t?token=T1")))
        // Clicks a button on the latest dialog and idles so its handler runs.
        fun answer(button: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick(); idle() }
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertNull(prefs.getString("token", null))
        // newIntent delivers a second link to the running activity; accepting it stores the token
        // and the link's origin as base, without path or query.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/?token=T2")))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("T2", prefs.getString("token", null)); assertEquals("https://localhost", prefs.getString("base", null))
        assertTrue(c.get().shown(R.id.trackPanel))
    }

    @Test fun photos() {
        val a = start().get()
        a.click(R.id.btnPhotoProfile)
        // Without a login the photo buttons only show a toast and open no picker.
        assertEquals("Bitte neu anmelden, um ein Bild zu setzen.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivityForResult)
        val file = File.createTempFile("bild", ".png")
        // A 900x600 PNG written to a temporary file serves as the picked image.
        file.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.login("geheim123")
        for ((button, toast) in listOf(R.id.btnPhotoProfile to "✅ Profilbild gesetzt.", R.id.btnPhotoDevice to "✅ Geräte-Foto gesetzt.")) {
            a.click(button)
            val pick = shadowOf(a).nextStartedActivityForResult
            // Hands the temporary file's URI back as the picker's result, as a gallery would.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            until { ShadowToast.getTextOfLatestToast() == toast }
        }
    }

    @Test fun logout() {
        val a = start().get().login("geheim123")
        // Cleared so that nextStartedService returns the service started by logout and not the one
        // started at login.
        shadowOf(app).clearStartedServices()
        a.click(R.id.btnLogout)
        assertTrue(a.shown(R.id.loginPanel))
        assertFalse(listOf("token", "jwt", "device_id", "user_id").any { prefs.contains(it) })
        // The email survives logout, presumably so the login form can be prefilled.
        assertEquals("anna@rayatrack.test", prefs.getString("email", null))
        assertEquals("com.valrorex.rayatrack.STOP", shadowOf(app).nextStartedService.action)
    }

    @Test fun trackingStopAndSos() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose a free port; the handler records the Authorization header
        // and body as one string.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/track/location") {
            received.add(it.requestHeaders.getFirst("Authorization") + " " + it.requestBody.reader().readText())
            it.sendResponseHeaders(200, -1); it.close()
        }
        server.start()
        prefs.edit().putString("token", "dev1").putString("base", "http://localhost:${server.address.port}").apply()
        grant()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun move(lat: Double) {
            // Each simulated GPS fix goes to registered listeners, and idle() delivers it on the
            // main looper.
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 13.4; time = System.currentTimeMillis() })
            idle()
        }
        // Waits up to 5 seconds for a post; substring(12) drops "Bearer dev1 ", which is 7 + 4 + 1
        // = 12 characters, and leaves the JSON body.
        fun point() = received.poll(5, TimeUnit.SECONDS)!!.let { assertTrue(it.startsWith("Bearer dev1 ")); JSONObject(it.substring(12)) }
        val a = start().get()

        a.click(R.id.btnStart)
        // The service is built from the intent the Start button sent, and startCommand runs its
        // onStartCommand.
        val tracking = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(R.drawable.ic_stat_track, shadowOf(tracking.get()).lastForegroundNotification.smallIcon.resId)
        move(52.5)
        point().let { assertEquals(52.5, it.getDouble("lat"), 0.0); assertFalse(it.getBoolean("sos")) }

        a.click(R.id.btnStop)
        // The STOP intent goes to the same service instance, which then reports that it stopped
        // itself.
        tracking.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf); assertTrue(a.text(R.id.status).startsWith("Bereit."))
        move(52.6)
        // After the stop, the 52.6 fix must produce no post within one second.
        assertNull(received.poll(1, TimeUnit.SECONDS))

        a.click(R.id.btnSos)
        // A new instance has no stored fix, so its SOS uses the provider's last known fix, 52.6,
        // posts it at once and stops because tracking is off.
        val sos = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        point().let { assertEquals(52.6, it.getDouble("lat"), 0.0); assertTrue(it.getBoolean("sos")) }
        assertTrue(shadowOf(sos.get()).isStoppedBySelf)
        server.stop(0)
    }
}
