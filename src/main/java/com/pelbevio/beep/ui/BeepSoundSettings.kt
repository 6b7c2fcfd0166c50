/*
 * Shows a settings panel for beep volume, beep sound and distance announcements. Starting values
 * are read from BeepVolumePrefs into Compose state, and each change is written back and reported
 * through the matching callback. Every volume change goes through applyPercent, which clamps the
 * value, stores it only when asked and reports a gain. The test buttons play a tone at the current
 * gain and refresh the phone media-volume reading. The speech test creates a DistanceSpeaker the
 * first time it is tapped, and that speaker is shut down when the panel leaves composition.
 */
package com.pelbevio.beep.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevio.beep.audio.BeepSound
import com.pelbevio.beep.audio.BeepTonePlayer
import com.pelbevio.beep.audio.BeepVolumePrefs
import com.pelbevio.beep.audio.DistanceAnnouncer
import com.pelbevio.beep.audio.DistanceSpeaker
import com.pelbevio.beep.audio.MediaVolume
import kotlin.math.roundToInt

/**
 * Beep volume, beep sound, and announce-distance controls.
 * Test plays each sound at the selected [percent] volume.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BeepSoundSettings(
    modifier: Modifier = Modifier,
    contentColor: Color = LocalContentColor.current,
    showAnnounce: Boolean = true,
    /** Optional note shown under the beep sound description. Null hides the line. */
    soundLockedNote: String? = null,
    /** Fires with the gain for the new volume on every change (slider drag,
     *  slider release, preset). */
    onVolumeChanged: (Float) -> Unit = {},
    onSoundChanged: (BeepSound) -> Unit = {},
    onAnnounceChanged: (enabled: Boolean, intervalM: Int) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // The prefs object and the four values below it are read only once, when the panel is first
    // composed, because remember has no keys; after that the local state is what the controls
    // show.
    val prefs = remember { BeepVolumePrefs(context) }
    var percent by remember { mutableIntStateOf(prefs.percent) }
    var sound by remember { mutableStateOf(prefs.sound) }
    var announce by remember { mutableStateOf(prefs.isAnnounceDistanceEnabled) }
    var intervalM by remember { mutableIntStateOf(prefs.announceIntervalM) }
    // Phone media volume, refreshed by the Max and test buttons.
    var mediaPct by remember { mutableIntStateOf(MediaVolume.percent(context)) }
    // Created on the first "Test speech" tap.
    var speaker by remember { mutableStateOf<DistanceSpeaker?>(null) }

    // The Unit key runs this effect once. onDispose reads speaker at disposal time, so it shuts
    // down whichever speaker Test speech created, and does nothing if none was ever made.
    DisposableEffect(Unit) { onDispose { speaker?.shutdown() } }

    // Sets the alpha to 0.75 rather than multiplying the existing alpha, so secondary lines are
    // drawn at a fixed transparency.
    val muted = { c: Color -> c.copy(alpha = 0.75f) }

    // The clamped value is stored in state first, so the persisted value and the reported gain
    // both use it. The callback fires on every call, but prefs are written only when persist is
    // true; this lets a slider drag update the display without a write for each frame.
    fun applyPercent(p: Int, persist: Boolean) {
        percent = BeepVolumePrefs.clampPercent(p)
        if (persist) prefs.percent = percent
        onVolumeChanged(BeepVolumePrefs.percentToGain(percent))
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Beep volume", color = contentColor, fontWeight = FontWeight.SemiBold)
        Text(
            BeepVolumePrefs.volumeLabel(percent),
            color = muted(contentColor),
            fontSize = 12.sp
        )
        // While dragging, the float is rounded, so 42.6 becomes 43 and is reported without being
        // saved. On release, the current percent is applied again with persist set to true, so
        // onVolumeChanged fires a second time with the same gain as the last drag step.
        Slider(
            value = percent.toFloat(),
            onValueChange = { applyPercent(it.roundToInt(), persist = false) },
            onValueChangeFinished = { applyPercent(percent, persist = true) },
            valueRange = 0f..100f
        )

        // Volume preset chips.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A chip shows as selected only when percent equals its preset exactly. A slider value
            // between presets, such as 43, leaves every chip unselected. A chip tap saves at once.
            for (p in BeepVolumePrefs.Preset.entries) {
                FilterChip(
                    selected = percent == p.percent,
                    onClick = { applyPercent(p.percent, persist = true) },
                    label = { Text(p.label) }
                )
            }
        }

        // Inline phone-media-volume row directly under the beep-volume chips.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // A negative reading is treated as unknown and shown as a dash.
            Text(
                // Dash when the media level is unknown.
                if (mediaPct >= 0) "Phone media volume: $mediaPct%" else "Phone media volume: —",
                color = muted(contentColor),
                fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
            // Whatever setMax returns becomes the new readout, so the label tracks the level it
            // reports after the change.
            OutlinedButton(
                onClick = {
                    mediaPct = MediaVolume.setMax(context)
                }
            ) {
                Text("Max", fontSize = 11.sp)
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Beep sound", color = contentColor, fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (s in BeepSound.entries) {
                // Unlike the slider, a sound change is stored in state, saved to prefs and
                // reported in the same tap.
                FilterChip(
                    selected = sound == s,
                    onClick = {
                        sound = s
                        prefs.sound = s
                        onSoundChanged(s)
                    },
                    label = { Text(s.label) }
                )
            }
        }
        // Follows the selected sound, so it changes as soon as a sound chip is tapped.
        Text(
            "${sound.label}: ${sound.description}",
            color = muted(contentColor),
            fontSize = 12.sp
        )
        // Only adds text; the sound chips above stay clickable whether or not a note is given.
        if (soundLockedNote != null) {
            Text(
                soundLockedNote,
                color = muted(contentColor),
                fontSize = 11.sp
            )
        }

        Spacer(Modifier.height(6.dp))
        Text("Test sounds", color = contentColor, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (s in BeepSound.entries) {
                // There is one button per BeepSound entry, and each plays its own sound, not the
                // selected one, at the gain for the current percent. Re-reading the media volume
                // first keeps the hint below this row current.
                Button(
                    onClick = {
                        // Refresh the media-volume readout before playing.
                        mediaPct = MediaVolume.percent(context)
                        BeepTonePlayer.play(s, BeepVolumePrefs.percentToGain(percent))
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("▶ Test ${s.label}") }
            }
        }
        // The Mute hint takes priority over the media hint. The media hint appears only when
        // percent is above zero and the reading is exactly 0. An unknown reading (negative) shows
        // neither hint.
        if (percent == 0) {
            Text(
                "Beep volume is Mute — raise it to hear the test.",
                color = muted(contentColor),
                fontSize = 11.sp
            )
        } else if (mediaPct == 0) {
            Text(
                "Phone media volume is 0 — tap Phone media → Max to hear beeps.",
                color = muted(contentColor),
                fontSize = 11.sp
            )
        }

        // --- Announce distance ---
        if (showAnnounce) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Announce distance",
                        color = contentColor,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Speaks your AR distance from Point A while walking to B in Option A (\"5 metres\" … \"20 metres. Place a marker.\") and reads back Point B. App-Measured assist — confirm with tape. Default off.",
                        color = muted(contentColor),
                        fontSize = 11.sp
                    )
                }
                // Toggling sends the new flag together with the interval already chosen, so the
                // receiver always gets both values.
                Switch(
                    checked = announce,
                    onCheckedChange = { on ->
                        announce = on
                        prefs.isAnnounceDistanceEnabled = on
                        onAnnounceChanged(on, intervalM)
                    }
                )
            }
            // The interval chips exist only while announcing is on. This means the announce value
            // a chip reports is true at the time it is shown.
            if (announce) {
                Text(
                    "Announce every",
                    color = muted(contentColor),
                    fontSize = 12.sp
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // If the stored interval is not one of these options, no chip appears selected
                    // until the user picks one.
                    for (m in DistanceAnnouncer.INTERVAL_OPTIONS_M) {
                        FilterChip(
                            selected = intervalM == m,
                            onClick = {
                                intervalM = m
                                prefs.announceIntervalM = m
                                onAnnounceChanged(announce, m)
                            },
                            label = { Text("$m m") }
                        )
                    }
                }
            }
            // Lets the user confirm the TTS engine works.
            OutlinedButton(
                onClick = {
                    val sp = speaker ?: DistanceSpeaker(context).also { speaker = it }
                    sp.speak(DistanceAnnouncer.samplePhrase())
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Test speech", fontSize = 11.sp) }
            // speaker is null until the first Test speech tap, so this warning can only appear
            // after the speech test has been tried on a speaker that reports failure.
            if (speaker?.failed == true) {
                Text(
                    "Text-to-speech unavailable on this phone — install/enable a TTS engine.",
                    color = muted(contentColor),
                    fontSize = 11.sp
                )
            }
        }
    }
}
