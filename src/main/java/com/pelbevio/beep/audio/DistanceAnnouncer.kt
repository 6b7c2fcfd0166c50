package com.pelbevio.beep.audio

/** Spoken distance phrases for walking a course: "5 metres" … "20 metres. Place a marker." */
object DistanceAnnouncer {

    /** Announce-every choices in metres. */
    val INTERVAL_OPTIONS_M = listOf(1, 2, 5)

    const val DEFAULT_INTERVAL_M = 5

    /** What "Test speech" says: one interval call and the call at a 20 m target. */
    fun samplePhrase(): String = "5 metres. 20 metres. Place a marker."
}
