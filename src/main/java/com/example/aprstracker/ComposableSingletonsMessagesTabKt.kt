/*
 * Holds the recipient field label and the send icon for the messages tab, each created once and
 * shared by every use.
 */
@file:Suppress("unused")

package com.example.aprstracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/** Shared composable content used by the messages tab. */
object ComposableSingletonsMessagesTabKt {
  internal val recipientLabel: @Composable () -> Unit = {
    Text(text = "To (callsign)")
  }

  /**
   * This content is only an icon, so its Send description is what accessibility services announce.
   */
  internal val sendIcon: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_send),
      contentDescription = "Send",
    )
  }
}
