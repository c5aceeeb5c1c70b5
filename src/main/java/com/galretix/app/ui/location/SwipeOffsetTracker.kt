/*
 * On each Offset event, records whether the card has moved past half the delete width. It ignores
 * the Offset argument and reads only offset.value.
 */
package com.galretix.app.ui.location

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class SwipeOffsetTracker(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val deleteWidthPx: Float,
    private val wasOpened: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        // With deleteWidthPx 200 the threshold is 100: 120 counts as opened, while 80 or exactly
        // 100 counts as closed.
        wasOpened.value = offset.value > deleteWidthPx / 2
    }
}
