/*
 * Supplies fixed composable lambdas for the main screen: plain labels, icon-plus-title row
 * contents, and two column blocks that read AprsState and AuthState each time they run. Each val
 * is created once when the object is first initialized, so every use shares one lambda instance,
 * and the only changing data comes from those outside objects.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Shared composable content used by the main screen. */
object ComposableSingletonsMainActivityKt {
  internal val openMapLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open map")
  }

  internal val runInBackgroundLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Run in background")
  }

  /**
   * A null content description makes accessibility services treat the icon as decorative, so a
   * visible label nearby has to carry its meaning.
   */
  internal val playIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_play),
      contentDescription = null,
    )
  }

  internal val trackingStartedText: @Composable () -> Unit = {
    Text(text = "Tracking started")
  }

  /**
   * The RowScope receiver lets this fill a row-shaped content slot, and the 8 dp Spacer keeps the
   * play icon off the title.
   */
  internal val startTrackingContent: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_play),
      contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(text = "Start Tracking", style = MaterialTheme.typography.titleMedium)
  }

  internal val stopContent: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_stop),
      contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(text = "Stop", style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Each InfoRow takes both its text and its color from one flag: if AprsState.connected is false,
   * the first row reads Disconnected in gray, and if AuthState.verified is false, the second reads
   * Receive only in amber.
   */
  internal val connectionInfoContent: @Composable ColumnScope.() -> Unit = {
    InfoRow(
      "APRS-IS server",
      if (AprsState.connected) "igate.example" else "Disconnected",
      if (AprsState.connected) StatusGreen else Color.Gray,
    )
    InfoRow(
      "Mode",
      if (AuthState.verified) "Transmit enabled" else "Receive only",
      if (AuthState.verified) StatusGreen else StatusAmber,
    )
    InfoRow("Stations on map", AprsState.stations.size.toString())
    if (AprsState.apiStatus.isNotBlank()) {
      // This line appears only when apiStatus has a non-whitespace character, so an empty or
      // all-space status adds nothing.
      Text(
        text = AprsState.apiStatus,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  internal val callsignLabel: @Composable () -> Unit = {
    Text(text = "Callsign")
  }

  internal val commentLabel: @Composable () -> Unit = {
    Text(text = "Comment")
  }

  internal val passcodeLabel: @Composable () -> Unit = {
    Text(text = "APRS-IS passcode")
  }

  internal val allowLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Allow")
  }

  /**
   * A monospace font keeps the status text in fixed-width columns.
   */
  internal val statusLogContent: @Composable ColumnScope.() -> Unit = {
    Text(
      text = AprsState.status,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontFamily = FontFamily.Monospace,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
