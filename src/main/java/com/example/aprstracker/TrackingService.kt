/*
 * Runs GPS tracking as a foreground service. onCreate posts the ongoing notification, marks
 * tracking on and asks for a GPS fix every second. Each fix updates LiveInfo, our position and
 * track, and the APRS-IS filter, then asks SmartBeacon whether to send a position. onDestroy stops
 * the updates and marks tracking off.
 */
package com.example.aprstracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import kotlin.math.roundToInt

/**
 * Foreground location service: each fix feeds [LiveInfo], our position and track, the APRS-IS
 * filter and [SmartBeacon], and sends a position beacon when SmartBeacon says so.
 */
class TrackingService : Service(), LocationListener {
    private val beacon = SmartBeacon(SmartBeaconConfig())
    private lateinit var locations: LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("tracking", "Tracking", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "tracking").setSmallIcon(R.drawable.ic_play).setOngoing(true)
            .setContentTitle("APRS Tracker").setContentText("Tracking your position").build()
        // Called first, as required of a service started with startForegroundService.
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        LiveInfo.reset()
        AprsState.tracking = true
        locations = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // An interval of 1000 ms with a minimum distance of 0 m gives a callback for every
            // fix, delivered on the main looper.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            AprsState.status = "Location permission missing"
            // locations is already assigned at this point, so onDestroy can still remove the
            // listener.
            stopSelf()
        }
    }

    override fun onDestroy() {
        locations.removeUpdates(this)
        AprsState.tracking = false
        LiveInfo.nextBeaconSec = null
        super.onDestroy()
    }

    override fun onLocationChanged(loc: Location) {
        // Multiplies m/s by 3.6, so 10 m/s becomes 36 km/h. Without a speed, SmartBeacon sees 0,
        // but the packet carries no course or speed.
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        val course = if (loc.hasBearing()) loc.bearing else null
        // The fix's own time in epoch milliseconds drives both the track and the beacon timing.
        val now = loc.time
        LiveInfo.gpsFix = true
        LiveInfo.speedKmh = speedKmh.roundToInt()
        LiveInfo.course = course?.roundToInt()
        AprsState.myLat = loc.latitude
        AprsState.myLon = loc.longitude
        AprsState.myTrack.add(TrackPoint(loc.latitude, loc.longitude, now))
        AprsNet.updateLocation(loc.latitude, loc.longitude)
        val result = beacon.check(now, speedKmh, course)
        LiveInfo.nextBeaconSec = result.secondsLeft
        // A null reason means no beacon is due. Without a client nothing is sent and markSent is
        // skipped, so a later fix tries again.
        val reason = result.reason ?: return
        val client = AprsState.client ?: return
        val prefs = getSharedPreferences("aprs", MODE_PRIVATE)
        client.sendPosition(buildPositionPacket(AprsState.myCall, loc.latitude, loc.longitude,
            prefs.getString("symbol", MY_SYMBOLS[0].code)!!, prefs.getString("comment", "")!!,
            course?.roundToInt(), if (loc.hasSpeed()) speedKmh.roundToInt() else null), reason)
        // Recorded only after sending, together with this fix's course.
        beacon.markSent(now, course)
        LiveInfo.beaconsSent++
        LiveInfo.lastBeaconAt = now
    }
}
