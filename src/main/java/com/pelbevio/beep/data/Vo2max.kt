package com.pelbevio.beep.data

/**
 * VO₂max estimate from completed shuttle stages.
 *
 * Léger 1988 20 m shuttle predictor.
 * VO₂max (ml·kg⁻¹·min⁻¹): 31.025 + 3.238·X − 3.248·age + 0.1536·age·X,
 * where X = [speedAtStage] (km/h) for the last completed stage.
 */
object Vo2max {

    const val ADULT_AGE_DEFAULT: Double = 18.0

    /**
     * The speed ignores the selected protocol and always uses 8.0 + 0.5 × stage, e.g. stage 3 →
     * 9.5 km/h.
     */
    fun speedAtStage(stage: Int): Double {
        require(stage >= 0)
        if (stage <= 0) return 0.0
        return 8.0 + 0.5 * stage
    }

    fun estimateFromStage(stage: Int, ageYears: Double = ADULT_AGE_DEFAULT): Double? {
        // Zero and negative stages return null here before speedAtStage's require can throw.
        if (stage <= 0) return null
        val x = speedAtStage(stage)
        return 31.025 + 3.238 * x - 3.248 * ageYears + 0.1536 * ageYears * x
    }

    fun estimateForAthlete(completedLevel: Int, ageYears: Double = ADULT_AGE_DEFAULT): Double? =
        estimateFromStage(completedLevel, ageYears)
}
