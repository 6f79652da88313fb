/*
 * Holds the warning dialog's fixed pieces: an acknowledgement button label, a logo image and a
 * centered title, each built once and shared.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shared composable content used by the warning dialog. */
object ComposableSingletonsWarningDialogKt {
  internal val understandLabel: @Composable RowScope.() -> Unit = {
    Text(text = "I understand")
  }

  /**
   * The size modifier pins the logo to 96 by 96 dp whatever the drawable's own dimensions, and the
   * description lets accessibility services announce it.
   */
  internal val logoIcon: @Composable () -> Unit = {
    Image(
      painter = painterResource(R.drawable.logo_mcmc),
      contentDescription = "MCMC logo",
      modifier = Modifier.size(96.dp),
    )
  }

  /**
   * fillMaxWidth makes the text as wide as its slot, so center alignment places the title in the
   * middle of the available width.
   */
  internal val warningTitle: @Composable () -> Unit = {
    Text(
      text = "Warning",
      modifier = Modifier.fillMaxWidth(),
      textAlign = TextAlign.Center,
    )
  }
}
