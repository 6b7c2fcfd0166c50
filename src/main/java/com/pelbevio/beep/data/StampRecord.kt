/*
 * Immutable record of whether an artefact was stamped, when, and under which payment note; the
 * defaults describe the unstamped state.
 */
package com.pelbevio.beep.data

/** 50¢ artefact stamp; payment is a stub pending a processor. */
data class StampRecord(
    val stamped: Boolean = false,
    val stampedAtEpochMs: Long? = null,
    val paymentNote: String? = null,
) {
    companion object {
        const val STAMP_AMOUNT_LABEL = "50¢"
        const val STUB_PAYMENT_NOTE = "50c_stub_pending_processor"

        /**
         * epochMs defaults to the wall clock at call time; passing a value gives repeatable
         * timestamps.
         */
        fun markNow(epochMs: Long = System.currentTimeMillis()): StampRecord =
            StampRecord(
                stamped = true,
                stampedAtEpochMs = epochMs,
                paymentNote = STUB_PAYMENT_NOTE,
            )
    }
}
