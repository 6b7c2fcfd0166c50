package com.pelbevio.beep.ar.optiona

import org.json.JSONObject

// This file shows part 6 of 7 of the OptionATrialIndex class. This part holds the park-duration,
// overlay-still, session-span and AR-metres summaries, with their builders, parsers and hint text.
// Members used here but declared in other parts:
//   private fun medianLong(values: List<Long>): Long
//   private fun emptyParkDurationSummary(): ParkDurationSummary
//   private fun arMetresOptNullableDouble(existing: JSONObject, key: String): Double?
object OptionATrialIndex {
    // ---------------------------------------------------------------------
    // Aggregate summary block builders
    // ---------------------------------------------------------------------

    /**
     * Aggregate per-trial [parkRecordingDurationMs] / [videoByteLength]
     * into session-level totals.
     *
     * Mean and median give complementary views of the recording duration:
     *
     *  - **Mean** is sensitive to a single long-tail trial.
     *  - **Median** is robust to that same long-tail trial.
     *
     * Byte lengths are summed into a session total and averaged into a
     * mean per video.
     *
     * Missing, null or negative fields are dropped silently; with no usable
     * values the means and median are `null` and the matching counts are 0.
     * [trialCount] always reports the *total* rows scanned so consumers can
     * tell "all trials lacked numbers" from "no trials at all".
     */
    fun buildParkDurationSummary(trials: List<JSONObject>): ParkDurationSummary {
        val durations = mutableListOf<Long>()
        val byteLengths = mutableListOf<Long>()
        for (trial in trials) {
            if (trial.has("parkRecordingDurationMs") && !trial.isNull("parkRecordingDurationMs")) {
                // A value that cannot be read as a number falls back to -1. Like a negative value,
                // it is then dropped rather than counted as zero.
                val d = trial.optLong("parkRecordingDurationMs", -1L)
                if (d >= 0) durations.add(d)
            }
            if (trial.has("videoByteLength") && !trial.isNull("videoByteLength")) {
                val b = trial.optLong("videoByteLength", -1L)
                if (b >= 0) byteLengths.add(b)
            }
        }
        // kotlin.math.round sends ties to the even integer. For example, durations 1000 and 1001
        // average 1000.5, which stores as 1000.
        val mean = if (durations.isEmpty()) null
        else kotlin.math.round(durations.map { it.toDouble() }.average()).toLong()
        val median = if (durations.isEmpty()) null
        else medianLong(durations)
        // With no byte values this is 0, while meanBytes is null. The hint relies on
        // trialsWithBytesCount, not this total, to decide whether to show bytes.
        val totalBytes = byteLengths.sum()
        val meanBytes = if (byteLengths.isEmpty()) null
        else kotlin.math.round(byteLengths.map { it.toDouble() }.average()).toLong()
        return ParkDurationSummary(
            meanParkRecordingDurationMs = mean,
            medianParkRecordingDurationMs = median,
            trialsWithDurationCount = durations.size,
            totalVideoBytes = totalBytes,
            meanVideoByteLength = meanBytes,
            trialsWithBytesCount = byteLengths.size,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [ParkDurationSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `parkDurationSummary` block is read. Returns
     * the empty summary when the index is absent, malformed, or has neither.
     */
    fun parkDurationSummary(indexJson: String?): ParkDurationSummary {
        val empty = emptyParkDurationSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            // A present trials array always wins over the persisted block, even when it is empty.
            // An empty array yields a summary with trialCount 0, not the stored block.
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    // Entries that are not JSON objects (null, numbers, strings) are dropped
                    // before building. They therefore count neither as trials nor in trialCount.
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildParkDurationSummary(trials)
            } else {
                // Returns from the whole function, not just the try expression, when neither
                // trials nor the persisted block exists.
                val o = root.optJSONObject("parkDurationSummary") ?: return empty
                ParkDurationSummary(
                    meanParkRecordingDurationMs = parkOptNullableLong(o, "meanParkRecordingDurationMs"),
                    medianParkRecordingDurationMs = parkOptNullableLong(o, "medianParkRecordingDurationMs"),
                    trialsWithDurationCount = o.optInt("trialsWithDurationCount", 0).coerceAtLeast(0),
                    totalVideoBytes = o.optLong("totalVideoBytes", 0L).coerceAtLeast(0L),
                    meanVideoByteLength = parkOptNullableLong(o, "meanVideoByteLength"),
                    trialsWithBytesCount = o.optInt("trialsWithBytesCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            // Any JSON parse or type failure collapses to the empty summary, so callers never see
            // an exception.
            empty
        }
    }

    private fun parkOptNullableLong(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        // The -1 default catches unreadable values. Negative stored values, like unreadable ones,
        // become null rather than being passed on.
        val v = o.optLong(key, -1L)
        return if (v >= 0) v else null
    }

    /**
     * Format a duration millisecond count as a seconds string rounded to
     * one decimal. Whole-second values drop the decimal, so a 4-second
     * trial renders as `4s` not `4.0s`; others render as e.g. `3.5s`.
     */
    private fun formatParkDurationSeconds(ms: Long): String {
        // Worked example: 3460 ms gives round(34.6) = 35 tenths, so "3.5s"; 4000 ms gives 40
        // tenths, so "4s". kotlin.math.round sends ties to the even integer, so 3950 ms gives
        // round(39.5) = 40, which renders "4s".
        val dec = kotlin.math.round(ms / 100.0) // one-decimal rounding
        val whole = dec / 10.0
        return if (dec % 10.0 == 0.0) {
            "${whole.toLong()}s"
        } else {
            // Rebuilds the tenths count from whole to get the single digit after the point. With
            // 35 tenths this is 35 % 10 = 5.
            val asDec = (kotlin.math.round(whole * 10.0)).toLong()
            "${whole.toLong()}.${asDec % 10}s"
        }
    }

    /**
     * Render the UI hint string for the park-duration summary. Returns
     * `null` when there are no trials. Format scales with what's present:
     *
     *  - **Durations and bytes**:
     *    `Park duration: mean 4s · median 3.5s (5/5 with duration) · 1.5 MB total`
     *  - **Durations only**:
     *    `Park duration: mean 8s · median 8s (3/4 with duration)`
     *  - **Bytes only**:
     *    `Park duration: no duration on 5 trials · 1.5 MB total`
     *  - **Neither**:
     *    `Park duration: no duration on 5 trials`
     */
    fun parkDurationSummaryHint(indexJson: String?): String? {
        val s = parkDurationSummary(indexJson)
        // A summary with no trials gives no hint at all, rather than a "0 trials" line.
        if (s.trialCount <= 0) return null
        // One MB here is 1,000,000 bytes, rounded to one decimal. For example, 1,500,000 bytes
        // gives round(15.0) / 10 = 1.5.
        val mb = kotlin.math.round(s.totalVideoBytes / 100_000.0) / 10.0
        // Whole megabyte values keep ".0", so 2,000,000 bytes reads "2.0" and zero bytes reads
        // "0.0". The seconds formatter drops the decimal instead.
        val mbStr = if (mb % 1.0 == 0.0) "${mb.toLong()}.0" else "${mb.toLong()}.${(kotlin.math.round(mb * 10.0).toLong() % 10)}"
        return when {
            s.trialsWithDurationCount == 0 -> {
                // The byte total is still shown when no durations are recorded.
                val byteSuffix = if (s.trialsWithBytesCount > 0) " · $mbStr MB total" else ""
                "Park duration: no duration on ${s.trialCount} trials$byteSuffix"
            }
            else -> {
                // The builder guarantees a mean whenever the duration count is positive. A
                // persisted block may lack it, so this falls back to rendering "0s".
                val mean = formatParkDurationSeconds(s.meanParkRecordingDurationMs ?: 0L)
                val median = formatParkDurationSeconds(s.medianParkRecordingDurationMs ?: 0L)
                val withFraction = "(${s.trialsWithDurationCount}/${s.trialCount} with duration)"
                val byteSuffix = if (s.trialsWithBytesCount > 0) " · $mbStr MB total" else ""
                "Park duration: mean $mean · median $median $withFraction$byteSuffix"
            }
        }
    }

    /**
     * Treat a per-trial path field as "present" only when the key is set
     * (not absent / not JSON null) AND the trimmed string value is
     * non-empty, so a whitespace-only path does not count as a real
     * overlay sidecar.
     */
    fun hasNonBlankSidecarPath(trial: JSONObject, key: String): Boolean {
        // JSON null is rejected here first. A whitespace-only string trims to empty and also
        // counts as absent.
        if (!trial.has(key) || trial.isNull(key)) return false
        val raw = trial.optString(key, "").trim()
        return raw.isNotEmpty()
    }

    /**
     * Aggregate per-trial [overlayStillPath] / [overlayBakePath] presence
     * into session-level overlay sidecar counts.
     *
     * [stillMissingCount] / [bakeMissingCount] are derived as
     * `total - present`, clamped at zero.
     */
    fun buildOverlayStillSummary(trials: List<JSONObject>): OverlayStillSummary {
        var stillCount = 0
        var bakeCount = 0
        var bothCount = 0
        for (trial in trials) {
            val hasStill = hasNonBlankSidecarPath(trial, "overlayStillPath")
            val hasBake = hasNonBlankSidecarPath(trial, "overlayBakePath")
            if (hasStill) stillCount++
            if (hasBake) bakeCount++
            if (hasStill && hasBake) bothCount++
        }
        val total = trials.size
        return OverlayStillSummary(
            stillPresentCount = stillCount,
            bakePresentCount = bakeCount,
            bothPresentCount = bothCount,
            stillMissingCount = (total - stillCount).coerceAtLeast(0),
            bakeMissingCount = (total - bakeCount).coerceAtLeast(0),
            trialCount = total,
        )
    }

    private fun emptyOverlayStillSummary(): OverlayStillSummary = OverlayStillSummary(
        stillPresentCount = 0,
        bakePresentCount = 0,
        bothPresentCount = 0,
        stillMissingCount = 0,
        bakeMissingCount = 0,
        trialCount = 0,
    )

    /**
     * Read the [OverlayStillSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `overlayStillSummary` block is read. Returns
     * the zero summary (`trialCount=0`) when the index is absent, malformed,
     * or has neither.
     */
    fun overlayStillSummary(indexJson: String?): OverlayStillSummary {
        val empty = emptyOverlayStillSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildOverlayStillSummary(trials)
            } else {
                val o = root.optJSONObject("overlayStillSummary") ?: return empty
                OverlayStillSummary(
                    stillPresentCount = o.optInt("stillPresentCount", 0).coerceAtLeast(0),
                    bakePresentCount = o.optInt("bakePresentCount", 0).coerceAtLeast(0),
                    bothPresentCount = o.optInt("bothPresentCount", 0).coerceAtLeast(0),
                    stillMissingCount = o.optInt("stillMissingCount", 0).coerceAtLeast(0),
                    bakeMissingCount = o.optInt("bakeMissingCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            empty
        }
    }

    /**
     * Render the UI hint string for the overlay sidecar summary. Returns
     * `null` when there are no trials. Format scales across three states:
     *
     *  - **Both present** (every trial carries both stills):
     *    `Overlay sidecars: still 4/4 · bake 4/4 · both 4`
     *  - **Partial** (some trials lack one or both):
     *    `Overlay sidecars: still 2/3 · bake 1/3 · both 1`
     *  - **None present** (no per-trial overlay sidecars):
     *    `Overlay sidecars: none on 2 trials`
     */
    fun overlayStillSummaryHint(indexJson: String?): String? {
        val s = overlayStillSummary(indexJson)
        if (s.trialCount <= 0) return null
        // The "none" wording applies only when neither sidecar appears on any trial. If even one
        // still or bake exists, the partial format is used.
        if (s.stillPresentCount == 0 && s.bakePresentCount == 0) {
            return "Overlay sidecars: none on ${s.trialCount} trials"
        }
        return "Overlay sidecars: still ${s.stillPresentCount}/${s.trialCount} " +
            "· bake ${s.bakePresentCount}/${s.trialCount} · both ${s.bothPresentCount}"
    }

    private fun emptySessionSpanSummary(): SessionSpanSummary = SessionSpanSummary(
        firstExportedAtEpochMs = null,
        lastExportedAtEpochMs = null,
        spanMs = null,
        meanInterTrialGapMs = null,
        medianInterTrialGapMs = null,
        trialsWithTimestampCount = 0,
        trialCount = 0,
    )

    /**
     * Aggregate per-trial [exportedAtEpochMs] into a session-level
     * wall-clock summary:
     *
     *  - **`first` / `last`**: earliest and latest export timestamps.
     *  - **`span`**: `last - first`; zero for a single timestamped trial.
     *  - **`mean` / `median gap`**: spacing between consecutive trials.
     *
     * When no trial carries a positive `exportedAtEpochMs`, every timestamp
     * field is null and the timestamp count is 0. With a single timestamped
     * trial the gaps are null because there's no pair to subtract. Trials
     * are not assumed to be in chronological order, so timestamps are
     * sorted before walking gaps.
     */
    fun buildSessionSpanSummary(trials: List<JSONObject>): SessionSpanSummary {
        // Keep only trials with a positive timestamp; missing, null and
        // non-positive values are skipped.
        val timestamps = mutableListOf<Long>()
        for (trial in trials) {
            if (!trial.has("exportedAtEpochMs") || trial.isNull("exportedAtEpochMs")) continue
            // Defaulting to 0 makes unreadable values fail the positive check. Unlike durations, a
            // zero timestamp is dropped as well.
            val ts = trial.optLong("exportedAtEpochMs", 0L)
            if (ts > 0L) timestamps.add(ts)
        }
        // Sorting puts the timestamps in time order, so every gap is non-negative. Duplicate
        // timestamps give a zero gap.
        val sorted = timestamps.sorted()
        val first = sorted.firstOrNull()
        val last = sorted.lastOrNull()
        // The span is null only when there are no timestamps; a single timestamp gives 0.
        val span = if (first != null && last != null && last >= first) {
            last - first
        } else null
        // Worked example: sorted timestamps 1000, 31000 and 61000 give gaps 30000 and 30000. The
        // mean gap is then 30000 and the span is 60000, shown as "1m" and "30s".
        val gaps = if (sorted.size >= 2) {
            (1 until sorted.size).map { i -> sorted[i] - sorted[i - 1] }
        } else {
            emptyList()
        }
        val meanGap = if (gaps.isEmpty()) null
        else kotlin.math.round(gaps.map { it.toDouble() }.average()).toLong()
        val medianGap = if (gaps.isEmpty()) null
        else medianLong(gaps)
        return SessionSpanSummary(
            firstExportedAtEpochMs = first,
            lastExportedAtEpochMs = last,
            spanMs = span,
            meanInterTrialGapMs = meanGap,
            medianInterTrialGapMs = medianGap,
            trialsWithTimestampCount = sorted.size,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [SessionSpanSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `sessionSpanSummary` block is read. Returns
     * the zero summary (`trialCount=0`) when the index is absent, malformed,
     * or has neither.
     */
    fun sessionSpanSummary(indexJson: String?): SessionSpanSummary {
        val empty = emptySessionSpanSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                buildSessionSpanSummary(trials)
            } else {
                val o = root.optJSONObject("sessionSpanSummary") ?: return empty
                SessionSpanSummary(
                    firstExportedAtEpochMs = sessionOptNullableLong(o, "firstExportedAtEpochMs"),
                    lastExportedAtEpochMs = sessionOptNullableLong(o, "lastExportedAtEpochMs"),
                    spanMs = sessionOptNullableLong(o, "spanMs"),
                    meanInterTrialGapMs = sessionOptNullableLong(o, "meanInterTrialGapMs"),
                    medianInterTrialGapMs = sessionOptNullableLong(o, "medianInterTrialGapMs"),
                    trialsWithTimestampCount = o.optInt("trialsWithTimestampCount", 0).coerceAtLeast(0),
                    trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
                )
            }
        } catch (_: Exception) {
            empty
        }
    }

    private fun sessionOptNullableLong(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        // This matches parkOptNullableLong: absent, null, unreadable or negative values all become
        // null.
        val v = o.optLong(key, -1L)
        return if (v >= 0) v else null
    }

    /**
     * Format a duration in milliseconds as a compact human-readable
     * string. Non-positive values render as `0s`; values under a minute
     * use the park-duration seconds formatter; values >= 60 s render as
     * `Xm` or `X.Ym` (one-decimal minutes), so a session that spans one
     * minute reads "1m" not "60s".
     */
    private fun formatSessionSpanDuration(ms: Long): String {
        if (ms <= 0L) return "0s"
        // Under a minute, the text matches the park-duration seconds style, e.g. "3.5s".
        if (ms < 60_000L) return formatParkDurationSeconds(ms)
        // At >= 60s, render as whole-minute or one-decimal minute value.
        val totalMinutes = ms / 60_000L
        val remainderMs = ms % 60_000L
        // An exact multiple of a minute skips the decimal path, so 120,000 ms reads "2m".
        if (remainderMs == 0L) return "${totalMinutes}m"
        // Worked example: 90,000 ms leaves a 30,000 ms remainder, then round(15.0) = 15 tenths of
        // a minute gives "1.5m". 119,900 ms rounds to 20 tenths and renders "2m" even though the
        // remainder is non-zero.
        val dec = kotlin.math.round(ms / 6_000.0) // tenth of a minute
        val whole = dec / 10.0
        return if (dec % 10.0 == 0.0) {
            "${whole.toLong()}m"
        } else {
            "${whole.toLong()}.${(dec % 10.0).toLong()}m"
        }
    }

    /**
     * Render the UI hint string for the session span summary. Returns
     * `null` when there are no trials. Format scales across three states:
     *
     *  - **With mean gap**:
     *    `Session span: 1m · mean gap 30s (3/3 timed)`
     *  - **Without mean gap** (only one timestamped trial):
     *    `Session span: 0s (1/6 timed)`
     *  - **No timestamped trials**:
     *    `Session span: no timestamps on 6 trials`
     */
    fun sessionSpanSummaryHint(indexJson: String?): String? {
        val s = sessionSpanSummary(indexJson)
        if (s.trialCount <= 0) return null
        // Trials exist but none is timestamped, so neither span nor gap values are available to
        // show.
        if (s.trialsWithTimestampCount == 0) {
            return "Session span: no timestamps on ${s.trialCount} trials"
        }
        // A missing span from a persisted block renders as "0s".
        val span = formatSessionSpanDuration(s.spanMs ?: 0L)
        val withCount = "(${s.trialsWithTimestampCount}/${s.trialCount} timed)"
        // The builder leaves this null when fewer than two trials are timestamped, which selects
        // the shorter hint format.
        val mean = s.meanInterTrialGapMs
        return if (mean != null) {
            val meanStr = formatSessionSpanDuration(mean)
            "Session span: $span · mean gap $meanStr $withCount"
        } else {
            "Session span: $span $withCount"
        }
    }

    private fun emptyArMetresSummary(): ArMetresSummary = ArMetresSummary(
        meanArMetres = null,
        medianArMetres = null,
        minArMetres = null,
        maxArMetres = null,
        withinTargetPassBarCount = 0,
        outsideTargetPassBarCount = 0,
        shortOfTargetCount = 0,
        longOfTargetCount = 0,
        trialsWithArCount = 0,
        targetMetres = 20.0,
        passBarMetres = 0.2,
        trialCount = 0,
    )

    private fun medianDouble(values: List<Double>): Double {
        // Throws IllegalArgumentException on an empty list, so callers must check for emptiness
        // first, as buildArMetresSummary does.
        require(values.isNotEmpty())
        val sorted = values.sorted()
        val n = sorted.size
        // With an even count, the two middle values are averaged. For example, [19.9, 20.1] gives
        // 20.0.
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }

    /**
     * Aggregate per-trial [arMetres] into a session-level summary:
     *
     *  - **Centre**: [meanArMetres] / [medianArMetres].
     *  - **Spread**: [minArMetres] / [maxArMetres].
     *  - **Envelope**: [withinTargetPassBarCount] / [outsideTargetPassBarCount]
     *    (relative to `target=20.0 ±pass=0.2`).
     *  - **Drift orientation**: [shortOfTargetCount] / [longOfTargetCount]
     *    — for trials outside the pass bar, in which direction?
     *
     * Only trials carrying a finite `arMetres` are folded in; [trialCount]
     * is the *total* rows scanned, so a consumer can detect "some trials
     * lack ar data" by `trialsWithArCount < trialCount`. All statistics
     * are `null` when no trial carries a usable value.
     */
    fun buildArMetresSummary(trials: List<JSONObject>): ArMetresSummary {
        // These two constants are repeated in emptyArMetresSummary and as the read defaults in
        // arMetresSummary. All three places must change together.
        val target = 20.0
        val passBar = 0.2
        val arLengths = mutableListOf<Double>()
        var withinBar = 0
        var shortCount = 0
        var longCount = 0
        for (trial in trials) {
            if (!trial.has("arMetres") || trial.isNull("arMetres")) continue
            // NaN as the default means an entry that cannot be read as a number is skipped by the
            // next check. Infinite values are skipped too, so they never reach the sum or min/max.
            val ar = trial.optDouble("arMetres", Double.NaN)
            if (ar.isNaN() || ar.isInfinite()) continue
            arLengths.add(ar)
            val err = kotlin.math.abs(ar - target)
            // The edge is inclusive: an error equal to the pass bar counts as within. Within-bar
            // trials skip the short/long split, so within + short + long always equals
            // trialsWithArCount.
            if (err <= passBar) {
                withinBar++
                continue
            }
            // A value equal to target has zero error and was already counted as within, so every
            // value reaching here is strictly short or strictly long.
            if (ar < target) shortCount++ else longCount++
        }
        // Unlike the Long summaries, the mean is kept as an unrounded Double.
        val mean = if (arLengths.isEmpty()) null else arLengths.sum() / arLengths.size
        val median = if (arLengths.isEmpty()) null else medianDouble(arLengths)
        val minV = arLengths.minOrNull()
        val maxV = arLengths.maxOrNull()
        return ArMetresSummary(
            meanArMetres = mean,
            medianArMetres = median,
            minArMetres = minV,
            maxArMetres = maxV,
            withinTargetPassBarCount = withinBar,
            outsideTargetPassBarCount = shortCount + longCount,
            shortOfTargetCount = shortCount,
            longOfTargetCount = longCount,
            trialsWithArCount = arLengths.size,
            targetMetres = target,
            passBarMetres = passBar,
            trialCount = trials.size,
        )
    }

    /**
     * Read the [ArMetresSummary] from the manifest index JSON. When the
     * index carries a `trials` array the summary is recomputed from it;
     * otherwise the persisted `arMetresSummary` block is read. Returns the
     * zero summary (with `targetMetres=20.0` / `passBarMetres=0.2`) when
     * the index is absent, malformed, or has neither.
     */
    fun arMetresSummary(indexJson: String?): ArMetresSummary {
        val empty = emptyArMetresSummary()
        val raw = indexJson?.trim().orEmpty()
        if (raw.isEmpty()) return empty
        return try {
            val root = JSONObject(raw)
            // Prefer recomputation when per-trial entries are present.
            val trialsArr = root.optJSONArray("trials")
            if (trialsArr != null) {
                val trials = mutableListOf<JSONObject>()
                for (i in 0 until trialsArr.length()) {
                    trialsArr.optJSONObject(i)?.let { trials.add(it) }
                }
                return buildArMetresSummary(trials)
            }
            // Fall back to the persisted top-level block for entry-less indexes.
            val o = root.optJSONObject("arMetresSummary") ?: return empty
            ArMetresSummary(
                meanArMetres = arMetresOptNullableDouble(o, "meanArMetres"),
                medianArMetres = arMetresOptNullableDouble(o, "medianArMetres"),
                minArMetres = arMetresOptNullableDouble(o, "minArMetres"),
                maxArMetres = arMetresOptNullableDouble(o, "maxArMetres"),
                withinTargetPassBarCount = o.optInt("withinTargetPassBarCount", 0).coerceAtLeast(0),
                outsideTargetPassBarCount = o.optInt("outsideTargetPassBarCount", 0).coerceAtLeast(0),
                shortOfTargetCount = o.optInt("shortOfTargetCount", 0).coerceAtLeast(0),
                longOfTargetCount = o.optInt("longOfTargetCount", 0).coerceAtLeast(0),
                trialsWithArCount = o.optInt("trialsWithArCount", 0).coerceAtLeast(0),
                targetMetres = o.optDouble(
                    "targetMetres",
                    20.0,
                ),
                passBarMetres = o.optDouble(
                    "passBarMetres",
                    0.2,
                ),
                trialCount = o.optInt("trialCount", 0).coerceAtLeast(0),
            )
        } catch (_: Exception) {
            empty
        }
    }

}
