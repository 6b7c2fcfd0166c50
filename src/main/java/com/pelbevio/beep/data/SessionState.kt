package com.pelbevio.beep.data

import com.pelbevio.beep.ar.optiona.OptionALastTrial

/**
 * In-memory session (athletes, protocol, progress, evidence log, stamp, app version).
 */
object SessionState {
    var athletes: List<Athlete> = mutableListOf()
    var course: Course? = null

    /** Runtime-selectable; defaults to Léger 1988. */
    var protocol: Protocol = ProtocolPresets.default

    val evidenceLog = EvidenceLog()
    var stamp: StampRecord = StampRecord()
    var audioTrackHash: String? = null

    /** Last Option A AR distance in metres. */
    var lastOptionAArMetres: Double? = null

    /** Full last Option A trial. */
    var lastOptionATrial: OptionALastTrial? = null

    var lastImuEstimateMetres: Double? = null

    var appVersion: String = "0.1.43-alpha"

    /**
     * Clears per-athlete progress, the evidence log, the audio hash and the stamp. Athletes,
     * course, protocol and the last Option A and IMU readings are kept.
     */
    fun resetRun() {
        athletes.forEach {
            it.completedLevel = 0
            it.completedShuttle = 0
            it.isOut = false
            it.consecutiveMisses = 0
        }
        evidenceLog.clear()
        audioTrackHash = null
        stamp = StampRecord()
    }

    /**
     * Both fields are set together so lastOptionAArMetres always matches the stored trial.
     */
    fun recordOptionATrial(trial: OptionALastTrial) {
        lastOptionATrial = trial
        lastOptionAArMetres = trial.arMetres
    }
}
