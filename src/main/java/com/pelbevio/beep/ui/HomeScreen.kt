/*
 * Draws the home screen as one scrolling, centred column: a title, a summary of the course held in
 * SessionState, a button that opens OptionAMeasureActivity, and the two course actions the caller
 * supplies. The single course value read at the top drives the summary text, whether Start Room is
 * enabled, and the hint shown under it, so all three judge the same snapshot. Certifying a course
 * and starting a room are handed to the caller's callbacks, while the AR measure launch is handled
 * here.
 */
package com.pelbevio.beep.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivity
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.ui.theme.Warn

@Composable
fun HomeScreen(
    onCertifyCourse: () -> Unit,
    onStartRoom: () -> Unit,
) {
    val context = LocalContext.current
    // Captured once into a local, so the summary, the button state and the hint below all read the
    // same value during this composition.
    val course = SessionState.course
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Beep", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "App-Measured multistage shuttle\nshuttle.example",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                "Continuous AR measure",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text =
                when {
                    // A null course means nothing has been certified, so the text asks the user to
                    // certify before an official room.
                    course == null -> "No course certified yet — Certify Course before an official room."
                    else -> {
                        // Formats to two decimals with the default locale, so 20.0 shows as
                        // "20.00", or as "20,00" in locales that use a decimal comma.
                        val m = "%.2f".format(course.certifiedMetres)
                        // Each estimate is appended only when it is present, because orEmpty turns
                        // a null into an empty string. For example, certified 20.0 with AR 19.874
                        // and no IMU gives "Certified course: 20.00 m (AR assist 19.87 m)".
                        val ar =
                            course.arEstimatedMetres?.let { " (AR assist ${"%.2f".format(it)} m)" }.orEmpty()
                        val imu =
                            course.imuEstimatedMetres?.let { " (IMU assist ${"%.2f".format(it)} m)" }.orEmpty()
                        "Certified course: $m m$ar$imu"
                    }
                },
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.secondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Starts the activity straight from the composition's context, without going through a
        // caller callback.
        Button(
            onClick = { context.startActivity(Intent(context, OptionAMeasureActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Start continuous AR measure") }
        Spacer(Modifier.height(8.dp))
        Text(
            "Continuous AR: mark A→B, reposition, lock lines. Always App-Measured — never Official.",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.secondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                "Certified course",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onCertifyCourse, modifier = Modifier.fillMaxWidth()) { Text("Certify Course") }
        Spacer(Modifier.height(12.dp))
        // Enabled only when a course exists and its isOfficialLengthOk is true. Comparing with ==
        // true turns a null course into false.
        OutlinedButton(
            onClick = onStartRoom,
            enabled = course?.isOfficialLengthOk == true,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Start Room") }
        // Uses the same condition as the button's enabled flag, so this explanation appears
        // exactly when Start Room is disabled.
        if (course?.isOfficialLengthOk != true) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Start Room requires a saved course with certified tape/laser metres.",
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Status text only, with no action attached; Warn colours it apart from the other notes.
        Text(
            "Path C — dual-phone / clock sync: coming later",
            style = MaterialTheme.typography.labelLarge,
            color = Warn,
            textAlign = TextAlign.Center,
        )
        Text(
            "One camera per line needs a shared audio clock — not faked in v1.",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.secondary,
            textAlign = TextAlign.Center,
        )
    }
}
