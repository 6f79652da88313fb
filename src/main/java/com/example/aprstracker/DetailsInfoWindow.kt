/*
 * Marker bubble from the layout named bonuspack_bubble; releasing a touch on it closes it and
 * hands the marker's String relatedObject to onTap.
 */
package com.example.aprstracker

import android.view.MotionEvent

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow

class DetailsInfoWindow(
    mv: MapView,
    private val onTap: (call: String) -> Unit) : MarkerInfoWindow(
        mv.context.resources.getIdentifier("bonuspack_bubble", "layout", mv.context.packageName),mv) {

    override fun onOpen(item: Any?) {
        super.onOpen(item)
        val marker = item as? Marker
        val call = marker?.relatedObject as? String

        // Consumes every touch event; onTap is skipped when relatedObject is not a non-blank
        // String.
        mView.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_UP) {
                close()
                if (!call.isNullOrBlank()) {onTap(call)}
            }
            true
        }
    }
}
