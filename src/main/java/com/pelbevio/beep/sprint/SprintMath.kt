/*
 * Converts sprint crossings, each a distance mark with a video-clock time, into split times,
 * per-interval speeds, average speeds from the start, review warnings and a text profile. The
 * functions form a chain: splitTimes feeds intervals, and intervals feeds profile. reviewFlags
 * works directly on the raw crossings and start time. Every function that walks marks in order
 * sorts them by markM first, so the input order does not matter.
 */
package com.pelbevio.beep.sprint

import kotlin.math.absoluteValue

/**
 * Timing maths for sprint runs, based on video-clock milliseconds.
 */
object SprintMath {

    /** Speeds above this between consecutive marks are flagged for review. */
    const val REVIEW_MAX_SPEED_MS = 12.5

    /** Speeds below this between consecutive marks are flagged for review. */
    const val REVIEW_MIN_SPEED_MS = 0.5

    /**
     * Each time is measured in seconds from startVideoMs, so a crossing before the start gives a
     * negative time. For example, start 1000 ms and 10 m crossed at 2850 ms gives 1.85 s.
     */
    fun splitTimes(
        startVideoMs: Long,
        crossings: List<SprintCrossing>,
    ): List<SprintSplitTime> =
        crossings.sortedBy { it.markM }.map { c ->
            SprintSplitTime(markM = c.markM, timeS = (c.videoMs - startVideoMs) / 1000.0)
        }

    /**
     * The first interval starts at 0 m and 0 s, the start line.
     */
    fun intervals(splits: List<SprintSplitTime>): List<SprintInterval> {
        val out = mutableListOf<SprintInterval>()
        var prevM = 0.0
        var prevT = 0.0
        splits.sortedBy { it.markM }.forEach { s ->
            val dt = s.timeS - prevT
            val dm = s.markM - prevM
            // A pair with no time gain or no distance gain adds no interval, but the previous mark
            // still moves on to it. For example, 5 m at 1.2 s and 10 m at 2.0 s give 0–5 m at
            // about 4.17 m/s and 5–10 m at 6.25 m/s.
            if (dt > 0 && dm > 0) out.add(SprintInterval(prevM, s.markM, dt, dm / dt))
            prevM = s.markM
            prevT = s.timeS
        }
        return out
    }

    /**
     * Gives the average speed from the start to each mark, keeping the input order. Splits at zero
     * or negative time are dropped to avoid dividing by them.
     */
    fun cumulativeSpeeds(splits: List<SprintSplitTime>): List<Pair<Double, Double>> =
        splits
            .filter { it.timeS > 0 }
            .map { s -> s.markM to (s.markM / s.timeS) }

    /**
     * Walks the crossings the same way intervals does, but on raw video milliseconds. One crossing
     * can add both a timing flag and an unconfirmed flag.
     */
    fun reviewFlags(
        startVideoMs: Long,
        crossings: List<SprintCrossing>,
    ): List<String> {
        val flags = mutableListOf<String>()
        var prevM = 0.0
        var prevT = startVideoMs
        crossings.sortedBy { it.markM }.forEach { c ->
            val dt = (c.videoMs - prevT) / 1000.0
            val dm = c.markM - prevM
            // No speed is computed here, so no fast or slow flag can follow for this crossing.
            if (dt <= 0) {
                flags.add("${SprintSplits.format(c.markM)} m is not after the previous mark — review it.")
            } else {
                // A repeated mark with a later time gives 0 m/s and is flagged as slow. For
                // example, 5 m in 0.3 s gives about 16.7 m/s and is flagged as fast.
                val v = dm / dt
                if (v > REVIEW_MAX_SPEED_MS) {
                    flags.add(
                        "${fmt(prevM)}–${fmt(c.markM)} m looks very fast (${"%.1f".format(v)} m/s) — review the marks.",
                    )
                }
                if (v < REVIEW_MIN_SPEED_MS) {
                    flags.add(
                        "${fmt(prevM)}–${fmt(c.markM)} m looks very slow (${"%.1f".format(v)} m/s) — review the marks.",
                    )
                }
            }
            if (!c.humanReviewed) flags.add("${fmt(c.markM)} m not yet confirmed by a person.")
            prevM = c.markM
            prevT = c.videoMs
        }
        return flags
    }

    private fun fmt(v: Double): String = SprintSplits.format(v)

    fun profile(intervals: List<SprintInterval>): SprintProfile? {
        if (intervals.isEmpty()) return null
        // The !! cannot fail because the list was checked as non-empty above.
        val fastest = intervals.maxByOrNull { it.avgSpeedMs }!!
        val first = intervals.first()
        val last = intervals.last()
        // This is an identity check and needs at least two intervals, so a single interval never
        // counts as still accelerating.
        val stillAccel = intervals.size >= 2 && last === fastest
        val summary =
            when {
                intervals.size == 1 ->
                    "Single interval: ${"%.2f".format(first.avgSpeedMs)} m/s average over ${fmt(first.toM)} m. Add split marks for a profile."
                stillAccel ->
                    "Still speeding up at the finish (fastest ${fmt(fastest.fromM)}–${fmt(fastest.toM)} m, " + "${"%.2f".format(fastest.avgSpeedMs)} m/s). Top speed not shown on this distance."
                else -> {
                    // Percentage drop from the fastest interval to the last. For example, 8.0 m/s
                    // fastest and 7.6 m/s last gives 5.0%. Under 0.05% counts as held.
                    val drop = ((fastest.avgSpeedMs - last.avgSpeedMs) * 100) / fastest.avgSpeedMs
                    val dropNote =
                        if (drop.absoluteValue < 0.05) {
                            "held to the finish."
                        } else {
                            "last interval ${"%.1f".format(drop)}% below that."
                        }
                    "Fastest ${fmt(fastest.fromM)}–${fmt(fastest.toM)} m (" + "${"%.2f".format(fastest.avgSpeedMs)} m/s, ${fastest.focus})" + "; $dropNote"
                }
            }
        return SprintProfile(
            fastest = fastest,
            firstIntervalSpeedMs = first.avgSpeedMs,
            lastIntervalSpeedMs = last.avgSpeedMs,
            stillAcceleratingAtFinish = stillAccel,
            summary = summary,
        )
    }
}
