/*
 * Samples frame motion on a background dispatcher, reporting progress and polling a cancel flag,
 * then stores the sampled feet and a start suggestion in Compose state.
 */
package com.pelbevio.beep.sprint

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartAnalysisAction(
    private val file: File?,
    private val scope: CoroutineScope,
    private val cancelAnalysis: MutableState<Boolean>,
    private val analysing: MutableState<Float?>,
    private val feet: MutableState<List<FootSample>>,
    private val suggestion: MutableState<StartSuggestion?>,
) : () -> Unit {
    override fun invoke() {
        // With no file, no state changes.
        val f = file ?: return
        // Cleared first so a flag left by an earlier cancel doesn't stop this run.
        cancelAnalysis.value = false
        analysing.value = 0f
        scope.launch {
            val suggested = withContext(Dispatchers.Default) {
                val sampled = FrameMotionSampler.sample(
                    f.absolutePath,
                    { p -> analysing.value = p },
                    { cancelAnalysis.value },
                )
                // A cancelled run produces no suggestion and leaves the feet untouched.
                if (cancelAnalysis.value) return@withContext null
                feet.value = sampled.feet
                StartSuggester.suggest(sampled.motion)
            }
            // Cleared after both finished and cancelled runs.
            analysing.value = null
            // null means cancelled: the previous suggestion stays.
            suggested?.let { suggestion.value = it }
        }
    }
}
