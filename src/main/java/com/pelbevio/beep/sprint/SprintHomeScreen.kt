/*
 * Lays out the sprint setup screen as one Compose function. Settings load from SprintPrefs, and
 * every edit goes through update, which saves, reloads and clears course metres when the total
 * changes. Tape and AR metres are held in SprintSession and read back when capture starts;
 * keepCourseMetresFor drops them whenever the total differs from the one they were taken for.
 * Record and Import both launch SprintCaptureActivity with an intent built from the current
 * settings; Import first copies the picked video into sprintDir on the IO dispatcher and adds its
 * path. Any return from capture re-reads last_run.json, which drives the last-run card, and a
 * non-empty trial index file gets its own share button through the FileProvider.
 */
package com.pelbevio.beep.sprint

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivity
import com.pelbevio.beep.ar.optiona.RecordingCamera
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sprint home, the app's first screen: distance, split marks, go delay and camera (kept in
 * [SprintPrefs]), the course check against tape, Record / Import into [SprintCaptureActivity],
 * and the last saved run with its share actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SprintHomeScreen(onBrowseProtocols: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { SprintPrefs(context) }
    // The camera choice sits in the same prefs file, where the capture activity reads it.
    val cameraPrefs = remember { context.getSharedPreferences(SprintPrefs.PREFS_NAME, Context.MODE_PRIVATE) }
    var settings by remember { mutableStateOf(prefs.load().also { keepCourseMetresFor(it.totalM) }) }
    // Defaults to false, the rear camera, until the switch has been turned on once.
    var front by remember { mutableStateOf(cameraPrefs.getBoolean(RecordingCamera.PREF_KEY, false)) }
    // A custom distance (no preset matches) starts in the custom field.
    var customText by remember {
        // preselected returns null when no preset matches the saved total, so only a custom
        // distance prefills the field; a preset leaves it empty.
        mutableStateOf(if (MeasureDistancePicker.preselected(settings.totalM) == null) SprintSplits.format(settings.totalM) else "")
    }
    var customError by remember { mutableStateOf<String?>(null) }
    // Keyed on settings.totalM, so a new total rebuilds these two from SprintSession, which update
    // has just cleared: the AR line reads "—" and the tape field empties.
    var arMetres by remember(settings.totalM) { mutableStateOf(SprintSession.arMetres) }
    var tapeText by remember(settings.totalM) { mutableStateOf(SprintSession.tapeMetres?.toString() ?: "") }
    // Read once at first composition; after that only a return from the capture activity refreshes
    // it.
    var lastRun by remember { mutableStateOf(readLastRun(context)) }
    var importNote by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Saving round-trips through the codec, so the screen shows what a later load gives.
    fun update(s: SprintSettings) {
        prefs.save(s)
        settings = prefs.load()
        // Compares against the reloaded total, so choosing another distance drops tape and AR
        // metres while choosing the current one again keeps them.
        keepCourseMetresFor(settings.totalM)
    }

    // Built at click time, so it carries whatever settings are current then; the AR and tape
    // extras are added only when a value exists, so the activity sees them as absent rather than
    // as NaN or zero.
    fun captureIntent(): Intent = Intent(context, SprintCaptureActivity::class.java).apply {
        putExtra(SprintCaptureActivity.EXTRA_TOTAL_M, settings.totalM)
        putExtra(SprintCaptureActivity.EXTRA_MARKS, SprintSettingsCodec.encodeMarks(settings.splitMarksM))
        putExtra(SprintCaptureActivity.EXTRA_GO_DELAY, settings.goDelaySec)
        arMetres?.let { putExtra(SprintCaptureActivity.EXTRA_AR_M, it) }
        // Tape comes from SprintSession directly, not from tapeText, so text that failed to parse
        // sends no tape extra.
        SprintSession.tapeMetres?.let { putExtra(SprintCaptureActivity.EXTRA_TAPE_M, it) }
        putExtra(SprintCaptureActivity.EXTRA_FRONT, front)
    }

    // The capture activity may save a run and still return RESULT_CANCELED, so any return re-reads it.
    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        lastRun = readLastRun(context)
    }

    // Only RESULT_OK with a number counts; NaN is the default that marks a missing
    // EXTRA_AR_METRES, and a cancelled or empty result leaves the previous AR value in place.
    val arLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val m = result.data?.getDoubleExtra(OptionAMeasureActivity.EXTRA_AR_METRES, Double.NaN)
            if (m != null && !m.isNaN()) {
                SprintSession.arMetres = m
                arMetres = m
            }
        }
    }

    // A null uri means the picker was closed without a choice, so nothing changes and no note is
    // shown.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        importNote = "Importing video…"
        scope.launch {
            // The copy runs off the main thread; the note set just above stays visible until it
            // finishes.
            val clip = withContext(Dispatchers.IO) { ImportedClip.copyIn(context.contentResolver, uri, sprintDir(context)) }
            // A null clip covers every failure copyIn reports, so the message cannot tell which
            // condition failed.
            if (clip == null) {
                importNote = "That file could not be imported: it must be a readable video of at most 600 MB."
            } else {
                importNote = null
                // The import path is added on top of the usual capture extras, so an imported clip
                // is judged against the same distance, marks and course metres as a live
                // recording.
                captureLauncher.launch(captureIntent().putExtra(SprintCaptureActivity.EXTRA_IMPORT_PATH, clip.absolutePath))
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Sprint — App-Measured", style = MaterialTheme.typography.headlineLarge)
        Text(
            "Record or import one run, then set start and splits from the clip. Splits are reviewable, not auto-judged.",
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(16.dp))
        Text("Distance", style = MaterialTheme.typography.titleLarge)
        // A null preset means the custom distance is in use: no chip is selected and the field
        // label says so.
        val preset = MeasureDistancePicker.preselected(settings.totalM)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (m in MeasureDistancePicker.OPTIONS_M) {
                FilterChip(
                    selected = preset == m,
                    onClick = { update(MeasureDistancePicker.applyChoice(settings, m)) },
                    label = { Text("${SprintSplits.format(m)} m") },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = customText,
                onValueChange = { customText = it; customError = null },
                modifier = Modifier.weight(1f),
                label = { Text(if (preset == null) "Custom metres (in use)" else "Custom metres") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // A null from parseCustom shows the error; any other value goes through applyChoice
            // exactly as a preset chip does.
            OutlinedButton(onClick = {
                val m = MeasureDistancePicker.parseCustom(customText)
                if (m == null) customError = "Enter a distance from 3 to 100 m."
                else update(MeasureDistancePicker.applyChoice(settings, m))
            }) { Text("Use") }
        }
        customError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // typicalTimeContext may return null for a distance, in which case no line is shown.
        SprintCourse.typicalTimeContext(settings.totalM)?.let { Text(it, style = MaterialTheme.typography.labelLarge) }

        Spacer(Modifier.height(16.dp))
        Text("Split marks", style = MaterialTheme.typography.titleLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip adds or removes that mark, then normalise rebuilds the list against
            // the total before it is saved.
            for (m in SprintSplits.selectableMarks(settings.totalM)) {
                val on = m in settings.splitMarksM
                FilterChip(
                    selected = on,
                    onClick = {
                        val marks = if (on) settings.splitMarksM - m else settings.splitMarksM + m
                        update(settings.copy(splitMarksM = SprintSplits.normalise(marks, settings.totalM)))
                    },
                    label = { Text("Split ${SprintSplits.format(m)} m") },
                )
            }
        }
        Text(
            "Marks: ${settings.splitMarksM.joinToString(", ") { SprintSplits.format(it) }} m (the finish is always the last mark)",
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(16.dp))
        Text("Go delay: ${settings.goDelaySec} s", style = MaterialTheme.typography.titleLarge)
        // The range 1 to 10 with 8 steps gives ten stops one second apart; roundToInt snaps a drag
        // position such as 4.6 to 5, and every change saves through update.
        Slider(
            value = settings.goDelaySec.toFloat(),
            onValueChange = { update(settings.copy(goDelaySec = it.roundToInt())) },
            valueRange = 1f..10f,
            steps = 8,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Front camera", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Written straight to the prefs file on each toggle, outside SprintSettings and
            // update, so changing camera never clears course metres.
            Switch(checked = front, onCheckedChange = {
                front = it
                cameraPrefs.edit().putBoolean(RecordingCamera.PREF_KEY, it).apply()
            })
        }
        Text(RecordingCamera.overlayNote(front), style = MaterialTheme.typography.labelLarge)

        Spacer(Modifier.height(16.dp))
        Text("Course check", style = MaterialTheme.typography.titleLarge)
        // Each keystroke reparses the text: surrounding spaces are trimmed and a comma counts as
        // the decimal point, so "12,5" stores 12.5, while text that does not parse stores null and
        // the field keeps what was typed.
        OutlinedTextField(
            value = tapeText,
            onValueChange = {
                tapeText = it
                SprintSession.tapeMetres = it.trim().replace(',', '.').toDoubleOrNull()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tape metres") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedButton(
            onClick = { arLauncher.launch(Intent(context, OptionAMeasureActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Measure with AR (App-Measured assist)") }
        Text(
            "AR: ${arMetres?.let { "%.2f m".format(it) } ?: "—"}",
            style = MaterialTheme.typography.labelLarge,
        )
        // Reading SprintSession here works because every tape edit also changes tapeText, which
        // recomposes the screen.
        val tape = SprintSession.tapeMetres
        val ar = arMetres
        // The comparison appears only when both a tape and an AR value exist.
        if (tape != null && ar != null) {
            // The bar depends on the total; withinPassBar makes the decision, and this value is
            // only formatted to two decimals for the message.
            val bar = "%.2f".format(SprintCourse.passBarM(settings.totalM))
            Text(
                if (SprintCourse.withinPassBar(ar, tape, settings.totalM)) "AR agrees with tape within ±$bar m."
                else "AR differs from tape by more than ±$bar m — tape is the distance.",
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Spacer(Modifier.height(16.dp))
        Button(onClick = { captureLauncher.launch(captureIntent()) }, modifier = Modifier.fillMaxWidth()) {
            Text("Record run")
        }
        OutlinedButton(onClick = { importLauncher.launch("video/*") }, modifier = Modifier.fillMaxWidth()) {
            Text("Import video")
        }
        importNote?.let { Text(it, style = MaterialTheme.typography.labelLarge) }

        // Copied to a local val so the smart cast to non-null holds inside the block.
        val run = lastRun
        if (run != null) {
            Spacer(Modifier.height(16.dp))
            Text("Last run — ${SprintSplits.format(run.totalM)} m", style = MaterialTheme.typography.titleLarge)
            Text(SprintCaption.splitLine(run), style = MaterialTheme.typography.bodyLarge)
            Text(SprintCaption.intervalLine(run), style = MaterialTheme.typography.labelLarge)
            // The shared text is the caption, a blank line, then the TSV table, all in one
            // plain-text extra.
            OutlinedButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, SprintCaption.shareCaption(run) + "\n\n" + SprintCaption.tsv(run))
                    context.startActivity(Intent.createChooser(send, "Share run"))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Share run") }
        }
        // Checked on each composition, so the button stays hidden while the index is missing or
        // empty.
        val index = File(sprintDir(context), SprintTrialIndex.FILE_NAME)
        if (index.isFile && index.length() > 0) {
            OutlinedButton(
                onClick = {
                    val rows = runCatching { JSONObject(index.readText()).getJSONArray("rows").length() }.getOrDefault(0)
                    val uri = FileProvider.getUriForFile(context, OptionAMeasureActivity.FILE_PROVIDER_AUTHORITY, index)
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_TEXT, SprintTrialIndex.shareCaption(rows))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Share trial index"))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Share trial index") }
        }

        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onBrowseProtocols, modifier = Modifier.fillMaxWidth()) {
            Text("Browse protocols")
        }
    }
}

/** The newest saved run, or null when none was saved or the file does not parse. */
private fun readLastRun(context: Context): SprintRun? =
    runCatching { SprintRun.fromJson(File(sprintDir(context), "last_run.json").readText()) }.getOrNull()

/** Tape and AR metres only count for the total they were taken for; another total drops them. */
private fun keepCourseMetresFor(totalM: Double) {
    // Exact Double equality: choosing 60.0 again keeps both values, while any other total, even
    // 60.01, clears them and records the new total.
    if (SprintSession.arForTotalM == totalM) return
    SprintSession.arMetres = null
    SprintSession.tapeMetres = null
    SprintSession.arForTotalM = totalM
}
