package com.pelbevio.beep.ar.optiona

/** Aggregate park recording duration + video size across trials. */
data class ParkDurationSummary(
    val meanParkRecordingDurationMs: Long?,
    val medianParkRecordingDurationMs: Long?,
    val trialsWithDurationCount: Int,
    val totalVideoBytes: Long,
    val meanVideoByteLength: Long?,
    val trialsWithBytesCount: Int,
    val trialCount: Int,
)
