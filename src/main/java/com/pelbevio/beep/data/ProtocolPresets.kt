/*
 * Holds five fixed Protocol values as properties of a singleton object, gathers them into one
 * lookup list, and maps an id string back to one of them. The presets differ in starting speed,
 * stage length, scoring label and stop-rule notes, and only the PACER preset sets secondLevelKmh.
 * Callers reach a preset either directly by property or through byId, which never throws.
 */
package com.pelbevio.beep.data

/**
 * Named built-in presets. [leger1988] is also [default].
 *
 * Official-run default: [leger1988] (L. Léger et al., 1988, J Sports Sci).
 */
object ProtocolPresets {

    /** L. Léger et al. 1988 — adult default. */
    val leger1988 =
        Protocol(
            id = "leger_1988",
            displayName = "Léger 1988 (official default)",
            startKmh = 8.5,
            incrementKmhPerMin = 0.5,
            failRuleNotes =
                "Fail = two consecutive misses, foot on the line at the beep. Human confirm + assist timestamps; no unsupervised auto-DQ in v1.",
            scoringLabel = "level+shuttle",
            levelDurationSec = 60.0,
            sourceNotes =
                "Léger LA et al. (1988). The multistage 20 metre shuttle run test for aerobic fitness. J Sports Sci. Official Beep default. Public score = level+shuttle; VO2 is derived only.",
        )

    /** Léger & Lambert 1982 — 2-minute stages; named variant, not mixed with 1988 labels. */
    val legerLambert1982 =
        Protocol(
            id = "leger_lambert_1982",
            displayName = "Léger & Lambert 1982",
            startKmh = 8.0,
            incrementKmhPerMin = 0.5,
            failRuleNotes =
                "Two consecutive failures to reach the line in time. Named 1982 form — do not mix scores with Léger 1988.",
            scoringLabel = "level+shuttle",
            levelDurationSec = 120.0,
            sourceNotes =
                "Léger LA, Lambert J (1982). A maximal multistage 20-m shuttle run test to predict VO2 max. Eur J Appl Physiol. 2-min stages; distinct from 1988.",
        )

    /** PACER — FitnessGram; stops on a second miss, kept as its own named protocol. */
    val pacerFitnessGram =
        Protocol(
            id = "pacer_fitnessgram",
            displayName = "PACER (FitnessGram)",
            startKmh = 8.0,
            incrementKmhPerMin = 0.5,
            secondLevelKmh = 9.0,
            failRuleNotes =
                "FitnessGram PACER: athlete stops on a second miss (wording differs from Léger two-consecutive). Separate named protocol — do not mix PACER laps with Léger 1988 level+shuttle labels.",
            scoringLabel = "laps (PACER)",
            levelDurationSec = 60.0,
            sourceNotes =
                "FitnessGram / Cooper Institute PACER. Often starts 8.0 then 9.0 km/h. Named separately from Léger 1988 even when speeds later align.",
        )

    /** Eurofit — 20 m multistage shuttle (MST); Léger family. */
    val eurofit20mMST =
        Protocol(
            id = "eurofit_20m_mst",
            displayName = "Eurofit 20 m MST",
            startKmh = 8.5,
            incrementKmhPerMin = 0.5,
            failRuleNotes =
                "Eurofit multistage fitness test: two consecutive misses. Report under Eurofit battery — do not relabel as Léger 1988 without noting battery.",
            scoringLabel = "stage+shuttle (Eurofit)",
            levelDurationSec = 60.0,
            sourceNotes =
                "Council of Europe Eurofit — 20 m multistage shuttle run (MST). Protocol family of Léger; named Eurofit for battery context.",
        )

    /** QUB 20 m — Belfast-style administrations (8.0 + 0.5 km/h/min). */
    val qub20m =
        Protocol(
            id = "qub_20m",
            displayName = "QUB 20 m shuttle",
            startKmh = 8.0,
            incrementKmhPerMin = 0.5,
            failRuleNotes =
                "QUB administration: protocol-specific stop rule. Keep results under qub_20m — do not mix with Léger 1988 scores.",
            scoringLabel = "level+shuttle (QUB)",
            levelDurationSec = 60.0,
            sourceNotes =
                "Queen's University Belfast / related 20 m shuttle administrations. Start 8.0 km/h, +0.5 km/h per minute. Named separately.",
        )

    /**
     * byId searches this list in this order, and since every id here is distinct, find returns the
     * single match. A new preset cannot be found by id unless it is added here. Object properties
     * initialise top to bottom, so this list must stay below the presets it references or it would
     * hold nulls.
     */
    val all: List<Protocol> =
        listOf(
            leger1988,
            legerLambert1982,
            pacerFitnessGram,
            eurofit20mMST,
            qub20m,
        )

    /**
     * This is the same instance as leger1988, not a copy, so identity checks against either
     * property agree. It is also what byId returns for any unknown id.
     */
    val default: Protocol = leger1988

    /**
     * Linear search by exact, case-sensitive id. An unknown, empty or mistyped id returns default
     * rather than throwing: byId("pacer_fitnessgram") gives the PACER preset, but
     * byId("PACER_fitnessgram") gives Léger 1988. Callers cannot tell a fallback from a real match
     * without comparing the returned id.
     */
    fun byId(id: String): Protocol = all.find { it.id == id } ?: default
}
