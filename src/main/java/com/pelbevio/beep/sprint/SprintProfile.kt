/*
 * Result of SprintMath.profile, built only from a non-empty interval list.
 */
package com.pelbevio.beep.sprint

data class SprintProfile(
    val fastest: SprintInterval,
    val firstIntervalSpeedMs: Double,
    val lastIntervalSpeedMs: Double,
    val stillAcceleratingAtFinish: Boolean,
    val summary: String,
)
