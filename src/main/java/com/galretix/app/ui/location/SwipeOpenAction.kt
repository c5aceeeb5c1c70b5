/*
 * Settles a released swipe. It decides open or closed from the halfway rule and vibrates if that
 * differs from wasOpened. It then animates offset to deleteWidthPx or to zero.
 */
package com.galretix.app.ui.location

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SwipeOpenAction(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val deleteWidthPx: Float,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val wasOpened: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val nowOpened = offset.value > deleteWidthPx / 2
        // wasOpened is only read here, and SwipeOffsetTracker keeps it up to date.
        if (nowOpened != wasOpened.value) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
        // The animation runs in scope, so invoke returns immediately. A damping ratio of 1 settles
        // without bouncing past the target.
        scope.launch { offset.animateTo(if (nowOpened) deleteWidthPx else 0f, spring(stiffness = 400f, dampingRatio = 1f)) }
    }
}
