package com.pelbevio.beep.sprint

/**
 * In-memory values shared between sprint screens: [arMetres], [arForTotalM] and [tapeMetres].
 */
object SprintSession {
    /**
     * Not persisted: each value starts null and is lost with the process.
     */
    var arForTotalM: Double? = null
    var arMetres: Double? = null
    var tapeMetres: Double? = null
}
