/*
 * Shows a modal warning about using amateur radio callsigns or frequencies without a licence and
 * about callsign impersonation, built from two styled strings stacked in a scrolling column. The
 * caller supplies onDismiss, which runs when OK is pressed. The composable keeps no visibility
 * state of its own, so the caller must stop composing it in response to onDismiss for the dialog
 * to disappear.
 */
package com.example.aprstracker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Opened when the user taps the Act name in the first paragraph, through the LinkAnnotation.Url
 * built below.
 */
private const val MCMC_GUIDELINE_URL =
    "https://skmm.gov.my/en/resources/guidelines/guidelines-spectrum/guideline-on-the-allocation-of-call-sign-to-the-am"

@Composable
fun ImpersonationWarning(onDismiss: () -> Unit) {
    // The link colour is read from the current theme's primary colour, so this string is rebuilt
    // on recomposition rather than kept as a top-level constant.
    val annotated = buildAnnotatedString {
        append(
            "Using an amateur radio callsign or amateur frequencies " +
                "in Malaysia without a valid licence is a criminal " +
                "offence under the "
        )
        // Only the text appended inside this block gets the link and the underlined semibold
        // style; the text before and after it stays plain.
        withLink(
            LinkAnnotation.Url(
                MCMC_GUIDELINE_URL,
                TextLinkStyles(
                    style = SpanStyle(
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = TextDecoration.Underline
                    )
                )
            )
        ) {
            append("Communications and Multimedia Act 1998")
        }
        append(".")
    }

    // The bold label and the sentence after it share one AnnotatedString, so they wrap together as
    // a single paragraph.
    val impersonationWarning = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append("Impersonation: ")
        }
        append(
            "Knowingly using another person's callsign to mislead others " +
                "is an offence under Section 233 of the Communications and " +
                "Multimedia Act 1998, punishable by a fine of up to RM500,000, " +
                "imprisonment of up to two years, or both."
        )
    }

    // Passing an empty onDismissRequest means back presses and taps outside the dialog do nothing,
    // so onDismiss runs only from the OK button.
    AlertDialog(
        // The dialog can only be closed through the confirm button.
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onDismiss) { Text("OK") }
        },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = null)
        },
        title = {
            Text("Warning")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both paragraphs use bodyMedium; the column's 12 dp spacing separates them, and
                // verticalScroll keeps all of the text reachable when the dialog is taller than
                // the screen.
                Text(text = annotated, style = MaterialTheme.typography.bodyMedium)
                Text(text = impersonationWarning, style = MaterialTheme.typography.bodyMedium)
            }
        }
    )
}
