/*
 * Suspends until the receiver animates from its current value to -8 over a 200-millisecond tween.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.animateDestroyRotation() {
    animateTo(-8f, tween(200))
}
