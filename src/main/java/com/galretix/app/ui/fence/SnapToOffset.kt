/*
 * Jumps the offset to a given value with no animation, as DragHandler does for each drag step.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// ---------------------------------------------------------------------------
// Helper coroutines
// ---------------------------------------------------------------------------

internal suspend fun snapToOffset(offsetX: Animatable<Float, AnimationVector1D>, newOffset: Float) {
    // snapTo stops any animation still running on the offset, and any exception it throws is
    // ignored.
    try {
        offsetX.snapTo(newOffset)
    } catch (e: Exception) {
        // Ignored
    }
}
