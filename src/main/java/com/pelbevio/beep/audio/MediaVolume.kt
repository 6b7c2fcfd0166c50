package com.pelbevio.beep.audio

import android.content.Context
import android.media.AudioManager

/** The phone's media stream volume, which the beeps play through. */
object MediaVolume {

    /** Media volume in percent of its maximum, or -1 when it cannot be read. */
    fun percent(context: Context): Int {
        val am = context.getSystemService(AudioManager::class.java) ?: return -1
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return -1
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    /**
     * Raises the media volume to its maximum and returns the new [percent]. Returns -1 when the
     * phone refuses the change (Do Not Disturb may forbid it).
     */
    fun setMax(context: Context): Int {
        val am = context.getSystemService(AudioManager::class.java) ?: return -1
        return try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
            percent(context)
        } catch (_: SecurityException) {
            -1
        }
    }
}
