package com.pelbevio.beep.ar.optiona

/** Per-event tracking-loss outcome. */
enum class TrackingLossOutcome { Recovered, Remeasure }
