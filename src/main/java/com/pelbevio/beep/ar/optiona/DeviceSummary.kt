package com.pelbevio.beep.ar.optiona

/** Aggregate of the device buckets across a course's trials (for the result screen). */
data class DeviceSummary(
    val counts: Map<String, Int>,
    val unknownCount: Int,
    val trialCount: Int,
    val distinctDeviceCount: Int
)
