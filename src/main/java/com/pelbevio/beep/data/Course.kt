package com.pelbevio.beep.data

import java.util.UUID

// ----------------------------------------------------------------------------
// Course — one shuttle-distance measurement, with optional AR and IMU
// estimates alongside the certified distance.
// ----------------------------------------------------------------------------

data class Course(
    val id: String = UUID.randomUUID().toString(),

    /** Certified shuttle distance in metres. */
    val certifiedMetres: Double,

    /** AR estimated distance in metres (null if AR was not used). */
    val arEstimatedMetres: Double? = null,

    /** IMU estimated distance in metres (null if IMU was not used). */
    val imuEstimatedMetres: Double? = null,

    val lineAPlaced: Boolean = false,
    val lineBPlaced: Boolean = false,

    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val notes: String = "",
) {
    /** True when a positive certified course length has been set. */
    val isOfficialLengthOk: Boolean get() = certifiedMetres > 0.0

    /**
     * Shuttle length in metres, the same unit as certifiedMetres. isOfficialLengthOk accepts any
     * positive length, so a course need not equal this value to pass that check.
     */
    companion object { const val OFFICIAL_SHUTTLE_M = 20.0 }
}
