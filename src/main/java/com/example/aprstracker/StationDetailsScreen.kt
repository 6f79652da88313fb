/*
 * Loads one station's record from StationApi.baseUrl on the IO dispatcher and lists every field of
 * the returned JSON. Buttons load it again, open the station's web page or go back. A counter
 * bumped by Refresh or Try again restarts the loading effect. Both the state and the counter reset
 * when the call changes.
 */
package com.example.aprstracker

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.example.aprstracker.ComposableSingletonsStationDetailsScreenKt as Ui

/** One station's fields from the web API, with Refresh, Try again, the web page and Back. */
@Composable
fun StationDetailsScreen(call: String, onBack: () -> Unit) {
    val context = LocalContext.current
    var state by remember(call) { mutableStateOf<DetailsState>(DetailsState.Loading) }
    var loads by remember(call) { mutableIntStateOf(0) }
    LaunchedEffect(call, loads) {
        // Setting Loading first makes a reload show the loading text rather than the old fields
        // until the answer arrives.
        state = DetailsState.Loading
        state = withContext(Dispatchers.IO) {
            try {
                // The call is URL-encoded for the path. A non-200 code becomes an Error such as
                // HTTP 404, and finally closes the connection on every path.
                val conn = URL("${StationApi.baseUrl}/api/station/${URLEncoder.encode(call, "UTF-8")}")
                    .openConnection() as HttpURLConnection
                try {
                    if (conn.responseCode != 200) DetailsState.Error("HTTP ${conn.responseCode}")
                    else DetailsState.Ready(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                // Any exception, such as a network or JSON error, becomes its class name and
                // message, with '-' when the message is null.
                DetailsState.Error("${e.javaClass.simpleName}: ${e.message ?: "-"}")
            }
        }
    }
    // System back also calls onBack, so it closes the details instead of leaving the screen.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Ui.backIcon)
            Text(call, style = MaterialTheme.typography.headlineSmall)
        }
        when (val s = state) {
            DetailsState.Loading -> Text("Loading…")
            is DetailsState.Ready -> {
                // Fields appear in the JSON object's key order, each value shown in its string
                // form.
                s.d.keys().forEach { InfoRow(it, s.d.get(it).toString()) }
                Button(onClick = { loads++ }, content = Ui.refreshLabel)
            }
            is DetailsState.Error -> {
                Text(s.msg, color = MaterialTheme.colorScheme.error)
                Button(onClick = { loads++ }, content = Ui.tryAgainLabel)
            }
        }
        // runCatching ignores the case where no app can open the link.
        OutlinedButton(onClick = {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://stations.example/station/${Uri.encode(call)}")))
            }
        }, content = Ui.openOnWebLabel)
    }
}
