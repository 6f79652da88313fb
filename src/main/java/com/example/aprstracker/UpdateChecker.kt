/*
 * Asks the station web API for the latest app release and offers it in a dialog. check fetches the
 * JSON on the IO dispatcher, builds an AppUpdate and keeps it only when its code is above the
 * installed version code. UpdateDialog shows that release's name and notes and opens its url.
 */
package com.example.aprstracker

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Compares the latest release on the web API with the installed version. */
object UpdateChecker {
    /**
     * A null versionName gives an empty string, so the dialog text then ends with "using .".
     */
    fun currentName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /** The latest release when its code is above the installed versionCode; null otherwise or on any error. */
    suspend fun check(ctx: Context): AppUpdate? = withContext(Dispatchers.IO) {
        // Network, parsing or missing-key failures become null, so check never throws for them.
        runCatching {
            val o = JSONObject(URL("${StationApi.baseUrl}/api/app/latest").readText())
            // code, name and url are required, since getLong and getString throw when a key is
            // missing; notes may be absent because optString then gives an empty string.
            AppUpdate(o.getLong("code"), o.getString("name"), o.optString("notes"), o.getString("url"))
        }.getOrNull()?.takeIf { it.code > ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }
    }
}

@Composable
fun UpdateDialog(update: AppUpdate, onClose: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                // Opens the release page in the browser.
                runCatching {
                    // A failure to start the activity is swallowed, and onClose still runs, so the
                    // dialog closes either way.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)))
                }
                onClose()
            }) { Text("Open release") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Later") } },
        title = { Text("Update available") },
        text = {
            Column {
                Text("aprsCW ${update.name} is available. You are using " +
                    "${UpdateChecker.currentName(context)}.")
                // Blank notes, including the empty string from a missing key, hide the spacer and
                // the heading.
                if (update.notes.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text("What's new", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge)
                    Text(update.notes, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}
