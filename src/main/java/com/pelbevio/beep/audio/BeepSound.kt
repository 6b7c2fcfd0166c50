package com.pelbevio.beep.audio

/**
 * Beep sounds offered in the settings. [id] is what prefs store and what the audio hash covers;
 * [BeepTonePlayer] renders each one as its own tone or pattern.
 */
enum class BeepSound(val id: String, val label: String, val description: String) {
    CLASSIC("classic", "Classic", "one 0.2 s tone at 1 kHz"),
    HIGH("high", "High", "one 0.25 s tone at 2.5 kHz, cuts through gym noise"),
    DOUBLE("double", "Double", "two short 1.5 kHz pips"),
}
