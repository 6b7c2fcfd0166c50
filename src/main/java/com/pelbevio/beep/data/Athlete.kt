package com.pelbevio.beep.data

import com.pelbevio.beep.judging.ConsecutiveMissRules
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
    /** Kind of the last miss recorded, shown as the reason once the athlete is out; a manual OUT clears it. */
    var stopReason: ConsecutiveMissRules.AssistError? = null,
)
