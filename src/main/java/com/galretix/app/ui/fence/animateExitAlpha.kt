/*
 * Fades the destroy alpha to fully transparent over 150 ms, and suspends until the tween ends.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateExitAlpha(
    destroyAlpha: Animatable<Float, AnimationVector1D>
) {
    destroyAlpha.animateTo(0f, tween(150))
}
