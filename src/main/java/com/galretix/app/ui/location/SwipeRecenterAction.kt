/*
 * Settles the card open or closed using the same halfway rule and spring as SwipeOpenAction, but
 * without haptics or wasOpened.
 */
package com.galretix.app.ui.location

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SwipeRecenterAction(
    private val scope: CoroutineScope,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val deleteWidthPx: Float,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The threshold is read inside the coroutine, so it uses offset.value at launch time.
            // For example, width 200 and value 150 give a target of 200.
            val target = if (offset.value > deleteWidthPx / 2) deleteWidthPx else 0f
            offset.animateTo(target, spring(stiffness = 400f, dampingRatio = 1f))
        }
    }
}
