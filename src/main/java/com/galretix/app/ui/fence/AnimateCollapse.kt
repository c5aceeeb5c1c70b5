/*
 * Slides the card's offset back to the collapsed anchor with a spring animation, marking the card
 * as not revealed first.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

internal suspend fun animateCollapse(
    offsetX: Animatable<Float, AnimationVector1D>,
    anchorCollapsed: Float,
    isRevealed: MutableState<Boolean>,
) {
    // The flag is cleared before animating, so it stays false even if something else cancels the
    // spring partway.
    isRevealed.value = false
    try {
        offsetX.animateTo(
            targetValue = anchorCollapsed,
            animationSpec = spring(dampingRatio = 0.78f, stiffness = 500f),
        )
    } catch (e: Exception) {
        // Ignored
    }
}
