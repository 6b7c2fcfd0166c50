package com.pelbevio.beep.ar.optiona

/**
 * One end-on parking-check reading (App-Measured).
 */
data class EndOnParkSnapshot(
    val poseKind: String,
    val nearEnd: String,
    val nearVisible: Boolean,
    val farVisible: Boolean,
    val courseVerticality: Float,
    val hint: String? = null,
)
