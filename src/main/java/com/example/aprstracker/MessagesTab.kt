/*
 * Shows AprsState.messages in a lazy list, with a form below for sending a new one. Each row gives
 * the sender, recipient and time. For outgoing messages it also shows whether an ack arrived.
 * Sending goes through AprsState.client and needs a connected, verified login.
 */
package com.example.aprstracker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.example.aprstracker.ComposableSingletonsMessagesTabKt as Ui

/** The conversation list, oldest first, and the form that sends a message over APRS-IS. */
@Composable
fun MessagesTab() {
    var to by rememberSaveable { mutableStateOf("") }
    var text by rememberSaveable { mutableStateOf("") }
    // Formats each message's epoch-millisecond time as HH:mm in the device's time zone.
    val time = SimpleDateFormat("HH:mm", Locale.US)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(AprsState.messages) { m ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    // Incoming messages get no mark; outgoing ones show acked or not acked.
                    val mark = when { m.incoming -> ""; m.acked -> "  ✓ acked"; else -> "  not acked" }
                    Text("${m.from} → ${m.to}  ${time.format(Date(m.time))}$mark",
                        style = MaterialTheme.typography.labelMedium)
                    Text(m.text)
                }
            }
        }
        OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth(), label = Ui.recipientLabel, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Message") })
            // The text is cleared after the send call but the recipient is kept, so a follow-up to
            // the same station needs only new text. The button is disabled while not connected or
            // not verified, and the tests expect a receive-only login to be unverified.
            Button(onClick = {
                AprsState.client?.sendMessage(to, text)
                text = ""
            }, enabled = AprsState.connected && AuthState.verified, content = Ui.sendIcon)
        }
    }
}
