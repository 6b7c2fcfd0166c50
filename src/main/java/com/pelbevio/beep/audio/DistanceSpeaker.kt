package com.pelbevio.beep.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Speaks distance phrases through Android's TextToSpeech. The engine starts asynchronously; text
 * given before it is ready is spoken once it is.
 */
class DistanceSpeaker(context: Context) {

    /**
     * True when the engine failed to start or has no English voice. Snapshot state, so a screen
     * showing it redraws when the engine reports.
     */
    var failed by mutableStateOf(false)
        private set

    private var ready = false
    private var pending: String? = null
    private val tts = TextToSpeech(context.applicationContext, ::onInit)

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS || tts.setLanguage(Locale.ENGLISH) < TextToSpeech.LANG_AVAILABLE) {
            failed = true
            return
        }
        ready = true
        pending?.let { speak(it) }
        pending = null
    }

    /** Replaces anything still being spoken. */
    fun speak(text: String) {
        if (failed) return
        if (!ready) {
            pending = text
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    fun shutdown() {
        ready = false
        pending = null
        tts.stop()
        tts.shutdown()
    }

    private companion object {
        const val UTTERANCE_ID = "beep_distance"
    }
}
