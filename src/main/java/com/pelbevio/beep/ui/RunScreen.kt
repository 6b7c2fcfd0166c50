/*
 * Runs a live shuttle-run session on screen. A BeepEngine plays the protocol's beeps, and each
 * beep callback updates the shown level, shuttle and speed, copies that progress onto every
 * athlete still in, and logs an event. Athletes are held in a list copied from SessionState; edits
 * to each Athlete happen in place, and sync() pushes the list back to SessionState and bumps a
 * counter so the cards redraw. Officials mark athletes out, record assist errors, then confirm out
 * or clear the streak, and each action appends a timestamped evidence event before sync(). The
 * engine is stopped on Stop, before a replacement starts, and when the screen leaves composition.
 */
package com.pelbevio.beep.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevio.beep.audio.BeepEngine
import com.pelbevio.beep.audio.BeepVolumePrefs
import com.pelbevio.beep.data.Athlete
import com.pelbevio.beep.data.Course
import com.pelbevio.beep.data.EvidenceLog
import com.pelbevio.beep.data.SessionState
import com.pelbevio.beep.judging.ConsecutiveMissRules
import com.pelbevio.beep.ui.theme.Warn

/**
 * onFinished is called only after the engine reports the run complete; onAbort is called only from
 * the Stop button.
 */
@Composable
fun RunScreen(onFinished: () -> Unit, onAbort: () -> Unit) {
    val protocol = SessionState.protocol
    // With no course in the session, the official shuttle distance is used.
    val distanceM = SessionState.course?.certifiedMetres ?: Course.OFFICIAL_SHUTTLE_M
    // Filled once from SessionState with the same Athlete objects, so field edits are shared with
    // the session list. Later changes to which athletes SessionState holds are not picked up here.
    val athletes = remember { mutableStateListOf<Athlete>().apply { addAll(SessionState.athletes) } }
    // Level and shuttle show 0, and speed shows the protocol's start speed, until the first beep
    // arrives.
    var level by remember { mutableIntStateOf(0) }
    var shuttle by remember { mutableIntStateOf(0) }
    var speed by remember { mutableDoubleStateOf(protocol.startKmh) }
    var running by remember { mutableStateOf(false) }
    // Kept in state so the Stop button, the volume callback and onDispose all reach whichever
    // engine is current.
    var engine by remember { mutableStateOf<BeepEngine?>(null) }
    // Athlete edits change fields, not list membership, so the list alone does not signal them;
    // incrementing this counter is what makes the item cards recompose.
    var refresh by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val audioPrefs = remember { BeepVolumePrefs(context) }

    // The Unit key runs this once; onDispose stops whatever engine is current when the screen
    // leaves.
    DisposableEffect(Unit) {
        onDispose { engine?.stop() }
    }

    // Every mutating path calls this last, so the session copy and the cards both reflect the edit
    // just made.
    fun sync() {
        SessionState.athletes = athletes.toMutableList()
        refresh++
    }

    fun startEngine() {
        // Stopping the previous engine first keeps two engines from playing at once when Start is
        // pressed again.
        engine?.stop()
        // Gain and sound are read once per engine. A sound change only takes effect on the next
        // Start, but gain can be changed live via onVolumeChanged.
        val volume = audioPrefs.gain
        val sound = audioPrefs.sound
        // On each beep, only athletes not out advance their reached level and shuttle; athletes
        // already out keep the values stored when they stopped. Speed is logged with two decimals,
        // so 8.5 becomes "speed=8.50 km/h". When the engine finishes, running is cleared and the
        // list synced before onFinished is called.
        val e = BeepEngine(
            protocol = protocol,
            distanceM = distanceM,
            onBeep = { lvl, shut, kmh ->
                level = lvl
                shuttle = shut
                speed = kmh
                athletes.forEach { a ->
                    if (!a.isOut) {
                        a.completedLevel = lvl
                        a.completedShuttle = shut
                    }
                }
                SessionState.evidenceLog.append(
                    EvidenceLog.Event(
                        System.currentTimeMillis(),
                        "beep",
                        level = lvl,
                        shuttle = shut,
                        note = "speed=${"%.2f".format(kmh)} km/h",
                    ),
                )
                sync()
            },
            onFinished = {
                running = false
                sync()
                onFinished()
            },
            volumeGain = volume,
            sound = sound,
        )
        engine = e
        // Stored in the session so the header line below can show it.
        SessionState.audioTrackHash = e.trackHash
        running = true
        // Appended before e.start(), so run_start precedes every beep event this engine logs. The
        // note carries the first 16 characters of the track hash and the gain converted to a
        // percent.
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                "run_start",
                note = "protocol=${protocol.id} distanceM=$distanceM sound=${e.sound.id} volumePct=${BeepVolumePrefs.gainToPercent(e.volumeGain)} audioHash=${e.trackHash.take(16)}…",
            ),
        )
        e.start()
    }

    // Returns early for athletes already out, so the buttons cannot extend a finished athlete's
    // streak. The logged note shows the streak after this miss is counted.
    fun markAssistError(athlete: Athlete, kind: ConsecutiveMissRules.AssistError) {
        if (athlete.isOut) return
        athlete.consecutiveMisses = ConsecutiveMissRules.afterMiss(
            athlete.consecutiveMisses,
            athlete.isOut,
        )
        // Recorded while the athlete is still in play. It becomes the shown OUT reason if
        // confirmOut follows, but the plain OUT button clears it.
        athlete.stopReason = kind
        // Built from the athlete id and the current time in milliseconds, so two taps on the same
        // athlete give distinct references.
        val clipRef = "mediastore://beep/miss_clip_pending/${athlete.id}/${System.currentTimeMillis()}"
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                kind.wireName,
                athlete.id,
                athlete.name,
                level,
                shuttle,
                "consecutive=${athlete.consecutiveMisses}; ${kind.label}",
                null,
                clipRef,
            ),
        )
        sync()
    }

    fun confirmOut(athlete: Athlete) {
        // Captured before isOut is set, so pendingWas records whether confirmation was pending at
        // the moment of the tap.
        val state = ConsecutiveMissRules.AthleteFailState.of(athlete.consecutiveMisses, athlete.isOut)
        athlete.isOut = true
        athlete.completedLevel = level
        // Clamped to at least 0 for storage, for example -1 becomes 0, while the event below logs
        // the unclamped shuttle.
        athlete.completedShuttle = shuttle.coerceAtLeast(0)
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                "confirm_out",
                athlete.id,
                athlete.name,
                level,
                shuttle,
                "human_confirm; pendingWas=${state.pendingHumanConfirm}; ${protocol.failRuleNotes}",
            ),
        )
        sync()
    }

    fun confirmAssist(athlete: Athlete) {
        // Resets the streak from the rules but leaves stopReason at the last assist kind, so a
        // later OUT via confirmOut would still show it.
        athlete.consecutiveMisses = ConsecutiveMissRules.afterConfirmOk(athlete.isOut)
        SessionState.evidenceLog.append(
            EvidenceLog.Event(
                System.currentTimeMillis(),
                "confirm_assist_ok",
                athlete.id,
                athlete.name,
                level,
                shuttle,
                "streak_reset",
            ),
        )
        sync()
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Text("Watch — ${protocol.displayName}", style = MaterialTheme.typography.titleLarge)
        Text(
            "Level $level  ·  Shuttle $shuttle  ·  ${"%.1f".format(speed)} km/h",
            style = MaterialTheme.typography.headlineLarge,
        )
        // Distance is shown with two decimals, so 20.0 reads "20.00 m".
        Text("Course ${"%.2f".format(distanceM)} m certified · ${protocol.scoringLabel}", style = MaterialTheme.typography.labelLarge)
        Text(
            "Judging v1: assist + timestamps — NO unsupervised auto-DQ. Do not claim millisecond DQ from 30 fps.",
            color = Warn,
            style = MaterialTheme.typography.labelLarge,
        )
        // Appears only once an engine has set a hash in the session.
        SessionState.audioTrackHash?.let {
            Text("Audio hash: ${it.take(20)}…", style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(12.dp))
        // Volume changes reach the running engine at once. The sound note appears only while
        // running, because sound is read only when the engine is built.
        BeepSoundSettings(
            onVolumeChanged = { engine?.volumeGain = it },
            showAnnounce = false,
            soundLockedNote = if (running) "Sound change applies on next Start (part of audio hash)." else null,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Start and Stop swap on running, so only one of them is ever on screen.
            if (!running) {
                Button(onClick = { startEngine() }) { Text("Start run") }
            } else {
                // This path calls onAbort and never onFinished. It logs run_stop after the engine
                // is stopped and running is cleared.
                OutlinedButton(
                    onClick = {
                        engine?.stop()
                        running = false
                        SessionState.evidenceLog.append(
                            EvidenceLog.Event(System.currentTimeMillis(), "run_stop"),
                        )
                        sync()
                        onAbort()
                    },
                ) { Text("Stop") }
            }
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) lets the list fill the height left below the header controls.
        LazyColumn(Modifier.weight(1f)) {
            // Keying by id keeps each card's remembered scroll state tied to its athlete when the
            // list changes.
            items(
                athletes,
                key = { it.id },
            ) { athlete ->
                // Read inside the item, so in-place athlete edits recompose this card: a read in
                // RunScreen alone recomposes the screen but skips the lazy items.
                @Suppress("UNUSED_VARIABLE")
                val r = refresh
                // Derived afresh on every recomposition from the streak count and the out flag, so
                // card colour and badge always follow the latest edit.
                val fail = ConsecutiveMissRules.AthleteFailState.of(
                    athlete.consecutiveMisses,
                    athlete.isOut,
                )
                // A disqualified state takes the error colour before a write-up state is
                // considered.
                Card(
                    Modifier.fillMaxWidth(),
                    colors = if (fail.disqualified) {
                        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    } else if (fail.writeUpRequired) {
                        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
                    } else {
                        CardDefaults.cardColors()
                    },
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(athlete.name, style = MaterialTheme.typography.titleMedium)
                            // The first true branch wins. Out is checked before DQ, so an out
                            // athlete never shows the DQ badge, and with no flags and no misses
                            // the card shows the athlete id.
                            when {
                                athlete.isOut ->
                                    Text("OUT (${athlete.stopReason?.label ?: ""})", color = MaterialTheme.colorScheme.error)
                                fail.disqualified ->
                                    Text("DQ — ${fail.consecutiveMisses} misses", color = MaterialTheme.colorScheme.error)
                                fail.writeUpRequired ->
                                    Text("COMPLETE WRITE-UP", color = MaterialTheme.colorScheme.tertiary)
                                fail.pendingHumanConfirm ->
                                    Text("PENDING HUMAN CONFIRM", color = Warn)
                                athlete.consecutiveMisses > 0 ->
                                    Text("Encouragement ${athlete.consecutiveMisses}", color = Warn)
                                else -> Text("#${athlete.id}")
                            }
                        }
                        if (!athlete.isOut) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    "Reached: L${athlete.completedLevel}/S${athlete.completedShuttle} — tap OUT to stop",
                                    style = MaterialTheme.typography.labelLarge,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 2,
                                )
                                // Same field updates as confirmOut, but it clears the stop reason
                                // and logs a plain "stop" without consulting the fail state.
                                Button(
                                    onClick = {
                                        athlete.isOut = true
                                        athlete.completedLevel = level
                                        athlete.completedShuttle = shuttle.coerceAtLeast(0)
                                        athlete.stopReason = null
                                        SessionState.evidenceLog.append(
                                            EvidenceLog.Event(
                                                System.currentTimeMillis(),
                                                "stop",
                                                athlete.id,
                                                athlete.name,
                                                level,
                                                shuttle,
                                            ),
                                        )
                                        sync()
                                    },
                                ) { Text("OUT") }
                            }

                            HorizontalDivider()
                            Text("Assist — cone miss / late", style = MaterialTheme.typography.labelLarge)
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                // One button per AssistError entry. The enabled flag is redundant
                                // while this branch only draws for athletes not out, because
                                // markAssistError also ignores them.
                                ConsecutiveMissRules.AssistError.entries.forEach { kind ->
                                    Button(
                                        modifier = Modifier.padding(end = 4.dp),
                                        onClick = { markAssistError(athlete, kind) },
                                        enabled = !athlete.isOut,
                                    ) { Text(kind.label) }
                                }
                            }

                            // Confirm out and Cone OK are offered only while the rules report a
                            // pending human confirmation.
                            if (fail.pendingHumanConfirm) {
                                Text(
                                    ConsecutiveMissRules.PENDING_HUMAN_CONFIRM_COPY,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Each row remembers its own scroll state, so scrolling one
                                // athlete's buttons does not move another's.
                                Row(Modifier.horizontalScroll(rememberScrollState())) {
                                    Button(
                                        modifier = Modifier.padding(end = 4.dp),
                                        onClick = { confirmOut(athlete) },
                                    ) { Text("Confirm out") }
                                    Button(
                                        onClick = { confirmAssist(athlete) },
                                    ) { Text("Cone OK") }
                                }
                            }
                        } else {
                            // Out athletes show their assist reason, or "Out of play" after the
                            // plain OUT button, which leaves the reason null.
                            Text(
                                athlete.stopReason?.let { "Reason: ${it.label}" } ?: "Out of play",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}
