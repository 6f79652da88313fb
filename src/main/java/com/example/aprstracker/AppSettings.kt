package com.example.aprstracker

import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide user preferences, backed by SharedPreferences and exposed as Compose state so the UI
 * recomposes when they change. Read [themeMode] in any Composable to follow the chosen theme.
 *
 * The default [themeMode] is "auto".
 */
object AppSettings {
    var themeMode by mutableStateOf("auto")
    var keepScreenOn by mutableStateOf(false)
    var batteryUnrestricted by mutableStateOf(true)  // true = already unrestricted / no prompt needed

    /**
     * Missing keys fall back here: theme to "auto", keep-screen-on to true, which differs from the
     * false the field starts with before load runs.
     */
    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("aprs", Context.MODE_PRIVATE)
        themeMode = p.getString("theme", "auto") ?: "auto"
        keepScreenOn = p.getBoolean("keep_screen_on", true)
        refreshBattery(ctx)
    }

    fun save(ctx: Context) {
        ctx.getSharedPreferences("aprs", Context.MODE_PRIVATE).edit()
            .putString("theme", themeMode)
            .putBoolean("keep_screen_on", keepScreenOn)
            .apply()
    }

    /**
     * Called from load and may be called again later, because the system setting can change while
     * the app is running; the result is never saved to preferences.
     */
    fun refreshBattery(ctx: Context) {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        batteryUnrestricted = pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }
}
