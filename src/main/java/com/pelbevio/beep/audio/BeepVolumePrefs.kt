package com.pelbevio.beep.audio

import android.content.Context
import kotlin.math.roundToInt

/**
 * SharedPreferences store for the beep volume, the beep sound and distance announcing.
 * Every property reads and writes prefs directly, so separate instances always agree.
 */
class BeepVolumePrefs(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Beep volume, 0..100. */
    var percent: Int
        get() = clampPercent(prefs.getInt(KEY_PERCENT, Preset.LOUD.percent))
        set(value) = prefs.edit().putInt(KEY_PERCENT, clampPercent(value)).apply()

    /** An unknown stored id falls back to the first sound. */
    var sound: BeepSound
        get() {
            val id = prefs.getString(KEY_SOUND, null)
            return BeepSound.entries.firstOrNull { it.id == id } ?: BeepSound.entries.first()
        }
        set(value) = prefs.edit().putString(KEY_SOUND, value.id).apply()

    /** Off by default. */
    var isAnnounceDistanceEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANNOUNCE, false)
        set(value) = prefs.edit().putBoolean(KEY_ANNOUNCE, value).apply()

    var announceIntervalM: Int
        get() = prefs.getInt(KEY_ANNOUNCE_INTERVAL, DistanceAnnouncer.DEFAULT_INTERVAL_M)
        set(value) = prefs.edit().putInt(KEY_ANNOUNCE_INTERVAL, value).apply()

    /** Player gain for [percent]. */
    val gain: Float get() = percentToGain(percent)

    /** Volume preset chips. */
    enum class Preset(val percent: Int, val label: String) {
        MUTE(0, "Mute"),
        QUIET(30, "Quiet"),
        NORMAL(60, "Normal"),
        LOUD(85, "Loud"),
        MAX(100, "Max"),
    }

    companion object {
        const val PREFS_NAME = "beep_audio"
        private const val KEY_PERCENT = "beep_volume_percent"
        private const val KEY_SOUND = "beep_sound"
        private const val KEY_ANNOUNCE = "announce_distance"
        private const val KEY_ANNOUNCE_INTERVAL = "announce_interval_m"

        fun clampPercent(p: Int): Int = p.coerceIn(0, 100)

        /** Linear: 0 % is silence, 100 % is full AudioTrack volume. */
        fun percentToGain(p: Int): Float = clampPercent(p) / 100f

        fun gainToPercent(gain: Float): Int = clampPercent((gain * 100f).roundToInt())

        /** "Mute" for 0 %, otherwise e.g. "85 %". */
        fun volumeLabel(p: Int): String = clampPercent(p).let { if (it == 0) "Mute" else "$it %" }
    }
}
