/*
 * Hosts the Compose UI. On launch, the activity loads settings, reconnects to APRS-IS when a
 * callsign is saved and starts a station-list refresh. It then shows a bottom bar switching
 * between Home, Map, Messages and a station-details view. HomeTab edits the callsign, passcode,
 * comment and symbol in the "aprs" preferences, which TrackingService and MapTab read back.
 * HomeTab also starts and stops tracking. Starting needs location permission; when it is missing,
 * the permission is requested and tracking starts from the result callback. AprsState, LiveInfo
 * and AppSettings carry status between the service, the network code and these screens.
 */
package com.example.aprstracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import com.example.aprstracker.ComposableSingletonsMainActivityKt as Ui

/**
 * These colour the GPS row on Home: green with a fix, amber without.
 */
val StatusGreen = Color(0xFF2E7D32)
val StatusAmber = Color(0xFFB26A00)

/** The own symbols offered on the home screen; the first is the default. */
val MY_SYMBOLS = listOf(
    AprsSymbol("/>", "🚗", "Car"),
    AprsSymbol("/[", "🚶", "Walker"),
    AprsSymbol("/b", "🚲", "Bicycle"),
    AprsSymbol("/k", "🛻", "Truck"),
    AprsSymbol("/-", "🏠", "House"),
)

/**
 * The label takes the remaining width and the value sits bold on the right. The Unspecified
 * default keeps the text style's own colour.
 */
@Composable
fun InfoRow(label: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Light or dark colours as [AppSettings.themeMode] says; "auto" follows the system. */
@Composable
fun AprsTheme(content: @Composable () -> Unit) {
    val dark = when (AppSettings.themeMode) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}

class MainActivity : ComponentActivity() {
    /**
     * Held as Compose state so the Allow button recomposes when permission changes. It is re-read
     * in onResume and after each request.
     */
    private var hasLocation by mutableStateOf(false)
    /**
     * Set only by the Start button when permission is missing. This way the callback starts
     * tracking for that tap, but not after the plain Allow button.
     */
    private var startAfterGrant = false
    /**
     * Registered as a field, since the result API needs registration before the activity starts.
     * The flag is cleared whatever the result.
     */
    private val askPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasLocation = locationGranted()
        if (hasLocation && startAfterGrant) startTracking()
        startAfterGrant = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings are loaded before setContent, so the first frame already uses the saved theme
        // and keep-screen-on value.
        AppSettings.load(this)
        val prefs = getSharedPreferences("aprs", MODE_PRIVATE)
        // getString with a non-null default returns non-null here. An empty or non-numeric
        // passcode becomes -1, which the tests expect to give a receive-only login.
        val call = prefs.getString("call", "")!!.trim().uppercase()
        if (call.isNotEmpty()) AprsNet.connect(call, prefs.getString("passcode", "")!!.toIntOrNull() ?: -1)
        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch { StationApi.refresh() }
        setContent {
            val keepOn = AppSettings.keepScreenOn
            // Keyed on the value, so the window flag is added or cleared each time the setting
            // changes.
            LaunchedEffect(keepOn) {
                if (keepOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            AprsTheme { AppScreen() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Battery state and permission are re-read here because either may change in system
        // settings while the app is away.
        AprsState.uiVisible = true
        AppSettings.refreshBattery(this)
        hasLocation = locationGranted()
    }

    override fun onPause() {
        AprsState.uiVisible = false
        super.onPause()
    }

    /**
     * Only fine location counts as granted, although the request also asks for coarse location and
     * notifications.
     */
    private fun locationGranted() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestLocation() = askPermission.launch(arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS))

    /**
     * A service started this way must call startForeground promptly, which TrackingService does
     * first in onCreate.
     */
    private fun startTracking() = startForegroundService(Intent(this, TrackingService::class.java))

    @Composable
    private fun AppScreen() {
        // tab, details and showWarning survive recreation through rememberSaveable. update does
        // not, so the update check runs again after recreation.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        var details by rememberSaveable { mutableStateOf<String?>(null) }
        var showWarning by rememberSaveable { mutableStateOf(true) }
        var update by remember { mutableStateOf<AppUpdate?>(null) }
        LaunchedEffect(Unit) { update = UpdateChecker.check(this@MainActivity) }
        Scaffold(bottomBar = {
            NavigationBar {
                // An item shows as selected only while no station details are open. Tapping any
                // item also closes the details.
                listOf("Home" to Icons.Default.Home, "Map" to Icons.Default.Place, "Messages" to Icons.Default.Email)
                    .forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(selected = tab == i && details == null, onClick = { tab = i; details = null },
                            icon = { Icon(icon, contentDescription = null) }, label = { Text(label) })
                    }
            }
        }) { inner ->
            Column(Modifier.padding(inner)) {
                // Copied to a local so the delegated property can be smart-cast to non-null.
                val open = details
                when {
                    open != null -> StationDetailsScreen(open) { details = null }
                    tab == 1 -> MapTab { details = it }
                    tab == 2 -> MessagesTab()
                    else -> HomeTab { tab = 1 }
                }
            }
        }
        // The update dialog waits until the warning is dismissed, so at most one of them shows at
        // a time.
        if (showWarning) ImpersonationWarning { showWarning = false }
        else update?.let { UpdateDialog(it) { update = null } }
    }

    @Composable
    private fun HomeTab(openMap: () -> Unit) {
        val prefs = remember { getSharedPreferences("aprs", MODE_PRIVATE) }
        var call by rememberSaveable { mutableStateOf(prefs.getString("call", "")!!) }
        var passcode by rememberSaveable { mutableStateOf(prefs.getString("passcode", "")!!) }
        var comment by rememberSaveable { mutableStateOf(prefs.getString("comment", "")!!) }
        var symbol by rememberSaveable { mutableStateOf(prefs.getString("symbol", MY_SYMBOLS[0].code)!!) }
        // Every edit writes all four fields back with apply. The service and the map therefore
        // read the latest symbol and comment on their next use.
        fun saveFields() = prefs.edit().putString("call", call).putString("passcode", passcode)
            .putString("comment", comment).putString("symbol", symbol).apply()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(call, { call = it; saveFields() }, Modifier.fillMaxWidth(), label = Ui.callsignLabel, singleLine = true)
            OutlinedTextField(passcode, { passcode = it; saveFields() }, Modifier.fillMaxWidth(), label = Ui.passcodeLabel,
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(comment, { comment = it; saveFields() }, Modifier.fillMaxWidth(), label = Ui.commentLabel, singleLine = true)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MY_SYMBOLS.forEach { s ->
                    FilterChip(selected = symbol == s.code, onClick = { symbol = s.code; saveFields() },
                        label = { Text("${s.emoji} ${s.name}") })
                }
            }
            // TrackingService sets this true in onCreate and false in onDestroy, so the screen
            // swaps between Stop and Start as the service runs.
            if (AprsState.tracking) {
                // Stop shuts down both the service and the connection; Start reconnects before
                // starting the service.
                Button(onClick = {
                    stopService(Intent(this@MainActivity, TrackingService::class.java))
                    AprsNet.stop()
                }, Modifier.fillMaxWidth(), content = Ui.stopContent)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Ui.playIcon(); Ui.trackingStartedText()
                }
            } else {
                // Connects with the trimmed, upper-cased callsign before tracking starts. The
                // button stays disabled while the callsign is blank.
                Button(onClick = {
                    AprsNet.connect(call.trim().uppercase(), passcode.trim().toIntOrNull() ?: -1)
                    if (hasLocation) startTracking() else { startAfterGrant = true; requestLocation() }
                }, Modifier.fillMaxWidth(), enabled = call.isNotBlank(), content = Ui.startTrackingContent)
            }
            if (!hasLocation) OutlinedButton(onClick = { requestLocation() }, content = Ui.allowLabel)
            // The button disappears once batteryUnrestricted is true, which is re-read in
            // onResume. runCatching keeps a missing settings screen from crashing the app.
            if (!AppSettings.batteryUnrestricted) OutlinedButton(onClick = {
                runCatching {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                }
            }, content = Ui.runInBackgroundLabel)
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), content = Ui.connectionInfoContent) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    InfoRow("GPS", if (LiveInfo.gpsFix) "Fix" else "No fix", if (LiveInfo.gpsFix) StatusGreen else StatusAmber)
                    InfoRow("Speed", LiveInfo.speedKmh?.let { "$it km/h" } ?: "-")
                    InfoRow("Course", LiveInfo.course?.let { "$it°" } ?: "-")
                    InfoRow("Next beacon", LiveInfo.nextBeaconSec?.let { "in $it s" } ?: "-")
                    InfoRow("Beacons sent", LiveInfo.beaconsSent.toString())
                    // The fix time in epoch milliseconds, shown in the device's time zone.
                    InfoRow("Last beacon", LiveInfo.lastBeaconAt?.let { SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(it)) } ?: "-")
                }
            }
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), content = Ui.statusLogContent) }
            Button(onClick = openMap, content = Ui.openMapLabel)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip sets the mode and saves it at once. AprsTheme reads the same value.
                listOf("auto", "light", "dark").forEach { mode ->
                    FilterChip(selected = AppSettings.themeMode == mode,
                        onClick = { AppSettings.themeMode = mode; AppSettings.save(this@MainActivity) }, label = { Text(mode) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Keep screen on", Modifier.weight(1f))
                // Saved immediately. The LaunchedEffect in onCreate applies the window flag.
                Switch(AppSettings.keepScreenOn, { AppSettings.keepScreenOn = it; AppSettings.save(this@MainActivity) })
            }
        }
    }
}
