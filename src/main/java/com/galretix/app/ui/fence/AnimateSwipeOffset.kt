/*
 * Animates the horizontal offset to target with an underdamped spring (damping 0.78, so a slight
 * overshoot), and returns instead of throwing on any exception.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateOffsetTo(
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float
) {
    try {
        offsetX.animateTo(
            target,
            spring(dampingRatio = 0.78f, stiffness = 500f)
        )
    } catch (_: Exception) { /* 动画被中断时忽略 */ }
}
