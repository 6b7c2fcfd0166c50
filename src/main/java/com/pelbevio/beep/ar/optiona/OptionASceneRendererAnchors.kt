package com.pelbevio.beep.ar.optiona

import com.google.ar.core.Anchor

/**
 * Draws a pin at each placed anchor (start in COLOR_A, end in COLOR_B) and, when both exist,
 * a line between them.
 */
fun OptionASceneRenderer.drawAnchors(
    anchorStart: Anchor?,
    anchorEnd: Anchor?,
    viewMatrix: FloatArray,
    projectionMatrix: FloatArray,
) {
    // A null anchor is skipped. The pin for the other anchor is still drawn.
    anchorStart?.pose?.let {
        drawPin(anchorPose = it, viewMatrix = viewMatrix, projectionMatrix = projectionMatrix, colorRgba = OptionASceneRenderer.COLOR_A)
    }
    anchorEnd?.pose?.let {
        drawPin(anchorPose = it, viewMatrix = viewMatrix, projectionMatrix = projectionMatrix, colorRgba = OptionASceneRenderer.COLOR_B)
    }
    // The line needs both poses, so it is only drawn when both anchors are placed. It is drawn
    // after the pins.
    if (anchorStart != null && anchorEnd != null) {
        drawLineBetween(anchorStart.pose, anchorEnd.pose, viewMatrix, projectionMatrix, OptionASceneRenderer.COLOR_LINE)
    }
}
