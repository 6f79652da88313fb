/*
 * Holds one icon lambda for the map tab, which carries a content description so accessibility
 * services can announce it.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/** Shared composable content used by the map tab. */
object ComposableSingletonsMapTabKt {
  internal val myLocationIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_my_location),
      contentDescription = "My location",
    )
  }
}
