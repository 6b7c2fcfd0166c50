package com.pelbevio.beep.sprint

import kotlin.math.abs

/**
 * Builds the scrub timeline's markers, sorted by time. Never mutates state. Produces:
 *  - confirmed [TickKind.START] + [TickKind.SPLIT]s,
 *  - a suggested start **only when it differs materially** from the confirmed start,
 *  - every suggestion **alternative**, and
 *  - suggested splits that don't already match a confirmed split.
 */
object ScrubMarkers {

    /** ms the suggested start may differ from the accepted one before it earns its own tick
     *  (else it'd duplicate the START marker). */
    private const val MATERIAL_DELTA_MS = 20L

    /**
     * The final sortedBy is stable, so ticks sharing a time keep the order they were added in,
     * confirmed ones first.
     */
    fun build(
        startMs: Long?,
        splits: Map<Double, Long>,
        suggestion: StartSuggestion?,
        suggestedSplits: Map<Double, Long> = emptyMap(),
    ): List<ScrubTick> = buildList {
        startMs?.let { add(ScrubTick(it, TickKind.START, "START")) }
        splits.toSortedMap().forEach { (m, ms) ->
            add(ScrubTick(ms, TickKind.SPLIT, "${SprintSplits.format(m)} m"))
        }
        // The suggested start, only when materially different from the confirmed one (state it, never set it).
        suggestion?.startMs?.let { sugMs ->
            val differs = startMs == null || abs(startMs - sugMs) > MATERIAL_DELTA_MS
            // Example: a start at 1000 ms and a suggestion at 1015 ms add no tick, but a
            // suggestion at 1030 ms does.
            if (differs) add(ScrubTick(sugMs, TickKind.SUGGESTED_START, "suggested start?"))
        }
        // Alternatives — each its own tick, labelled by its reference kind.
        suggestion?.alternatives?.forEach { alt ->
            add(ScrubTick(alt.ms, TickKind.ALTERNATIVE, alt.kind.label))
        }
        suggestedSplits.toSortedMap().forEach { (m, ms) ->
            if (splits[m]?.let { abs(it - ms) <= MATERIAL_DELTA_MS } == true) return@forEach
            add(ScrubTick(ms, TickKind.SUGGESTED_SPLIT, "${SprintSplits.format(m)} m?"))
        }
    }.sortedBy { it.ms }

    /** Maps the suggestion's [ReferenceKind] to the [StartSource] used on "Accept".
     *  PASS_BY & FIRST_APPEARANCE keep their own sources; an ACTIVITY step-up, or no kind,
     *  is AUTO_DETECTED. */
    fun acceptSource(kind: ReferenceKind?): StartSource = when (kind) {
        ReferenceKind.FIRST_APPEARANCE -> StartSource.FIRST_APPEARANCE
        ReferenceKind.PASS_BY -> StartSource.PASS_BY
        // A step-up has no dedicated source, so accepting it is recorded as automatic.
        ReferenceKind.ACTIVITY_STEP_UP -> StartSource.AUTO_DETECTED
        null -> StartSource.AUTO_DETECTED
    }
}
