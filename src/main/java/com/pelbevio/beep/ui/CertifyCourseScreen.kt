/*
 * Builds the Certify Course screen, where a typed tape or laser distance becomes the saved course
 * distance and AR or IMU readings are kept only as assist values. Starting values come from
 * SessionState: the last Option A result, the saved course and the last IMU estimate. Three
 * activity launchers each read a metres extra from their result back into local state, and the
 * Option A and walk-assist launchers also write it to SessionState. Nothing replaces
 * SessionState.course until Save passes validation; after that onSaved runs.
 */
package com.pelbevio.beep.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.ar.ArMeasureActivity
import com.pelbevio.beep.ar.optiona.OptionALastTrial
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivity
import com.pelbevio.beep.ar.optiona.OptionATrialSummary
import com.pelbevio.beep.data.Course
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.walkassist.WalkAssistActivity

@Composable
fun CertifyCourseScreen(
    onSaved: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Line A starts marked if an Option A reading is in the session or the saved course had it
    // placed; a null course gives false because of the `== true` comparison.
    var lineA by remember {
        mutableStateOf(SessionState.lastOptionAArMetres != null || SessionState.course?.lineAPlaced == true)
    }
    var lineB by remember {
        mutableStateOf(SessionState.lastOptionAArMetres != null || SessionState.course?.lineBPlaced == true)
    }
    // The session Option A reading wins over the saved course's AR estimate, so session 19.8 and
    // course 20.1 start as 19.8; if both are null the label shows "—".
    var arEstimate by remember { mutableStateOf(SessionState.lastOptionAArMetres ?: SessionState.course?.arEstimatedMetres) }
    var lastOptionATrial by remember { mutableStateOf(SessionState.lastOptionATrial) }
    var imuEstimate by remember { mutableStateOf(SessionState.lastImuEstimateMetres) }
    // The field starts at "20.0" when the course-derived string is null, so Save works without
    // typing.
    var certifiedText by remember { mutableStateOf(SessionState.course?.certifiedMetres?.toString() ?: "20.0") }
    // Notes start from the saved course, so saving again keeps them unless they are edited.
    var notes by remember { mutableStateOf(SessionState.course?.notes ?: "") }
    // A null error hides the message; any edit of the certified field clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // The guided AR flow updates state only on RESULT_OK with a real number, and it does not write
    // SessionState, so its value lasts only until this screen saves or leaves.
    val arLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The NaN default marks a missing extra; m is null when the result carries no Intent.
            val m = result.data?.getDoubleExtra("ar_estimated_metres", Double.NaN)
            if (m != null && !m.isNaN()) {
                arEstimate = m
                lineA = true
                lineB = true
            }
        }
    }

    // The Option A flow mirrors its metres into SessionState so a later visit starts from it, and
    // it also refreshes the trial summary shown below.
    val optionALauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val m = result.data?.getDoubleExtra("ar_estimated_metres", Double.NaN)
            if (m != null && !m.isNaN()) {
                arEstimate = m
                SessionState.lastOptionAArMetres = m
                lineA = true
                lineB = true
            }
            // The trial is re-read from SessionState after any OK result; a trial is built from
            // the extras only when nothing was recorded and a valid metres value came back.
            lastOptionATrial = SessionState.lastOptionATrial
            if (lastOptionATrial == null && m != null && !m.isNaN()) {
                val intent = result.data
                lastOptionATrial = OptionALastTrial(
                    arMetres = m,
                    tapeMetres = intent?.let {
                        // tape_metres becomes null when it is absent or NaN, not a number.
                        if (it.hasExtra("tape_metres")) it.getDoubleExtra("tape_metres", Double.NaN).takeIf { d -> !d.isNaN() } else null
                    },
                    withinPassBar = intent?.let {
                        // The hasExtra check keeps "not reported" (null) apart from a reported
                        // false.
                        if (it.hasExtra("within_pass_bar")) it.getBooleanExtra("within_pass_bar", false) else null
                    },
                    trialJsonPath = intent?.getStringExtra("trial_json_path"),
                    appVersion = SessionState.appVersion
                )
                // The `!!` holds because the trial was just assigned; recording it lets the next
                // re-read and later screens see it.
                SessionState.recordOptionATrial(lastOptionATrial!!)
            }
        } else {
            // On cancel the AR estimate stays as it was and only the trial is refreshed from the
            // session.
            lastOptionATrial = SessionState.lastOptionATrial
        }
    }

    // An OK result with a valid IMU value updates the screen and the session. A cancel reloads the
    // session's last IMU value. An OK result with no valid value changes nothing.
    val walkAssistLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val m = result.data?.getDoubleExtra("imu_estimated_metres", Double.NaN)
            if (m != null && !m.isNaN()) {
                imuEstimate = m
                SessionState.lastImuEstimateMetres = m
                lineA = true
                lineB = true
            }
        } else {
            imuEstimate = SessionState.lastImuEstimateMetres
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Certify Course", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Walk → Certify → Watch · Act 2: Certify",
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Preferred kit: tape (or laser) owns the metre. Phones sit on the certified lines and watch feet — they do not invent the distance. AR / IMU assist placement only. Never GPS. Never treat AR-only or IMU-only cm as official.",
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(16.dp))
        Text("Walk assist (no ARCore)", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { walkAssistLauncher.launch(Intent(context, WalkAssistActivity::class.java)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Start Walk Assist — IMU estimate (assist-only cm)")
        }
        Spacer(Modifier.height(8.dp))
        // For example, 19.876 shows as "19.88 m"; String.format uses the default locale, so the
        // decimal separator can differ.
        Text(
            "IMU estimate: ${imuEstimate?.let { "%.2f m (assist only — drifts)".format(it) } ?: "—"}",
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(16.dp))
        Text("AR assist — optional", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { optionALauncher.launch(Intent(context, OptionAMeasureActivity::class.java)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Start Option A (App-Measured assist)")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "App-Measured continuous AR (mark → reposition → lock). Never Official / Certified.",
            style = MaterialTheme.typography.labelLarge
        )
        // This local copy lets the delegated state be smart-cast to non-null.
        val trial = lastOptionATrial
        if (trial != null) {
            Spacer(Modifier.height(8.dp))
            Text("Last Option A (App-Measured)", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            // Each line returned for the trial is shown as its own label.
            OptionATrialSummary.certifySummaryLines(trial).forEach { line ->
                Text(line, style = MaterialTheme.typography.labelLarge)
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { arLauncher.launch(Intent(context, ArMeasureActivity::class.java)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Start AR Measure (guided flow)")
        }
        Spacer(Modifier.height(8.dp))
        // The button is enabled only while the line is unmarked, so this screen has no way to
        // unmark it.
        OutlinedButton(
            onClick = { lineA = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !lineA
        ) {
            Text(if (lineA) "Line A marked" else "Mark Line A (manual)")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { lineB = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !lineB
        ) {
            Text(if (lineB) "Line B marked" else "Mark Line B (manual)")
        }
        Spacer(Modifier.height(8.dp))
        // Shows whichever of the guided AR or Option A flows returned last, since both write the
        // same arEstimate.
        Text(
            "AR / Option A estimate: ${arEstimate?.let { "%.2f m (App-Measured assist — never official)".format(it) } ?: "—"}",
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(24.dp))
        Text("Certified metres (required)", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = certifiedText,
            onValueChange = { certifiedText = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Certified metres") },
            supportingText = { Text("Tape or laser measurement — the official distance") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                val certified = certifiedText.toDoubleOrNull()
                if (certified == null || certified <= 0.0) {
                    error = "Enter a positive certified tape/laser distance in metres."
                    // This leaves only the click lambda, so the course stays as it was and onSaved
                    // is not called.
                    return@Button
                }
                SessionState.course = Course(
                    certifiedMetres = certified,
                    arEstimatedMetres = arEstimate,
                    imuEstimatedMetres = imuEstimate,
                    lineAPlaced = lineA,
                    lineBPlaced = lineB,
                    notes = notes
                )
                onSaved()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Save certified course → train Preview")
        }
        Spacer(Modifier.height(8.dp))
        // Back leaves without saving; edits not yet saved live only in remembered state.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back")
        }
    }
}
