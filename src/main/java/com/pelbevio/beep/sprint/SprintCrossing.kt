package com.pelbevio.beep.sprint

/** The time the runner crossed a measured mark, on the VIDEO timeline (ms from video start). */
data class SprintCrossing(
    val markM: Double,
    val videoMs: Long,
    val source: CrossingSource,
    /** true once a person reviewed it; false = unchecked suggestion. */
    val humanReviewed: Boolean,
)
