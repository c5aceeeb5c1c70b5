/*
 * Suspends until the receiver animates from its current value to 0 over a 150-millisecond tween.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.animateExitScale() {
    animateTo(0f, tween(150))
}
