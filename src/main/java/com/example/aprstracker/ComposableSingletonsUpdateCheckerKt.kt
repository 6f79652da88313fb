/*
 * Provides the update dialog's title and its two button labels as fixed lambdas. The labels take
 * RowScope receivers to fit row-shaped button slots, while the title takes no receiver.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable content used by the update dialog. */
object ComposableSingletonsUpdateCheckerKt {
  internal val downloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Download")
  }

  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Later")
  }

  internal val updateAvailableTitle: @Composable () -> Unit = {
    Text(text = "Update available")
  }
}
