/*
 * Suspends until the receiver animates from its current value to 0.5 over a 200-millisecond tween.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.animateDestroyAlpha() {
    animateTo(0.5f, tween(200))
}
