/*
 * Sets a shared Compose state flag to true each time it is invoked.
 */
package com.pelbevio.beep.sprint

import androidx.compose.runtime.MutableState

internal class CancelAnalysisAction(
    private val cancelAnalysis: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { cancelAnalysis.value = true }
}
