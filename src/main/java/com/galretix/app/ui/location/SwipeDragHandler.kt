/*
 * Drag handler that snaps a row offset by each drag delta without animation, keeping it between
 * zero and the delete width.
 */
package com.galretix.app.ui.location

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeDragHandler(
    private val scope: CoroutineScope,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val deleteWidthPx: Float,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Clamping stops the offset at 0 or deleteWidthPx, so dragging further past either edge
        // has no effect.
        scope.launch { offset.snapTo((offset.value + dragAmount).coerceIn(0f, deleteWidthPx)) }
    }
}
