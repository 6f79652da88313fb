/*
 * Supplies the back icon and three button labels for the station details screen, each created once
 * when the object initializes and shared by every use.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/** Shared composable content used by the station details screen. */
object ComposableSingletonsStationDetailsScreenKt {
  /**
   * The Back description is what accessibility services read for this icon.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_arrow_back),
      contentDescription = "Back",
    )
  }

  internal val refreshLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Refresh")
  }

  internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Try again")
  }

  internal val openOnWebLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open on stations.example")
  }
}
