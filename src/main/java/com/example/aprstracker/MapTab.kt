/*
 * Shows stations on an osmdroid MapView embedded through AndroidView. The factory builds the view
 * once, centres it and creates one shared info window. The update block clears every overlay and
 * rebuilds everything from AprsState. It adds all tracks before any marker and our own marker
 * last, so lines sit under the markers. Tapping a station marker opens the shared bubble, which
 * was given onOpen.
 */
package com.example.aprstracker

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** The osmdroid map: a marker and a track per station, our own position and track. */
@Composable
fun MapTab(onOpen: (call: String) -> Unit) {
    // Kept so the floating button can recentre the map; it is null until the factory has run.
    var map by remember { mutableStateOf<MapView?>(null) }
    var bubble by remember { mutableStateOf<DetailsInfoWindow?>(null) }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                Configuration.getInstance().userAgentValue = ctx.packageName
                MapView(ctx).apply {
                    setMultiTouchControls(true)
                    controller.setZoom(10.0)
                    // Centres on our last position, or on fixed fallback coordinates before any
                    // fix.
                    controller.setCenter(GeoPoint(AprsState.myLat ?: 3.80, AprsState.myLon ?: 102.0))
                    map = this
                    bubble = DetailsInfoWindow(this, onOpen)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mv ->
                mv.overlays.clear()
                fun line(points: List<TrackPoint>, color: Int) {
                    // A track with fewer than two points draws nothing.
                    if (points.size > 1) mv.overlays.add(Polyline(mv).apply {
                        setPoints(points.map { GeoPoint(it.lat, it.lon) })
                        outlinePaint.color = color
                    })
                }
                fun marker(title: String, lat: Double, lon: Double, symbol: String) = Marker(mv).apply {
                    position = GeoPoint(lat, lon)
                    this.title = title
                    icon = BitmapDrawable(mv.resources, SymbolIcons.get(mv.context, symbol))
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    mv.overlays.add(this)
                }
                AprsState.stations.values.forEach { line(it.track, 0xFF1565C0.toInt()) }
                line(AprsState.myTrack, 0xFFC62828.toInt())
                AprsState.stations.values.forEach { s ->
                    marker(s.call, s.lat, s.lon, s.symbol).apply {
                        snippet = s.comment
                        // An object's owner, or otherwise the station's own call, is attached for
                        // the shared bubble.
                        relatedObject = s.owner ?: s.call
                        infoWindow = bubble
                    }
                }
                val lat = AprsState.myLat; val lon = AprsState.myLon
                if (lat != null && lon != null) {
                    // Uses the same key and default as HomeTab, so a symbol change shows on the
                    // next update.
                    val symbol = mv.context.getSharedPreferences("aprs", Context.MODE_PRIVATE).getString("symbol", MY_SYMBOLS[0].code)!!
                    // Our own marker has no info window, so it cannot open a details screen.
                    marker(AprsState.myCall, lat, lon, symbol).infoWindow = null
                }
                mv.invalidate()
            },
        )
        // Does nothing before a position fix or before the map exists.
        SmallFloatingActionButton(
            onClick = {
                val lat = AprsState.myLat; val lon = AprsState.myLon
                if (lat != null && lon != null) map?.controller?.setCenter(GeoPoint(lat, lon))
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            content = ComposableSingletonsMapTabKt.myLocationIcon,
        )
    }
}
