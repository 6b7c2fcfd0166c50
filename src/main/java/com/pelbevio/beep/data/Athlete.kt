package com.pelbevio.beep.data

import java.util.UUID

// ----------------------------------------------------------------------------
// Athlete — one lane participant in a beep test session.
// ----------------------------------------------------------------------------

data class Athlete(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val lane: Int,
    val bib: String = "",
    var completedLevel: Int = 0,
    var completedShuttle: Int = 0,
    var isOut: Boolean = false,
    var consecutiveMisses: Int = 0,
)
