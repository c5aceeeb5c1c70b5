/*
 * On each drag step, consumes the pointer change and adds the drag amount to the current offset.
 * It clamps the result between the two anchors and snaps the offset there without animation.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles pointer-drag events: moves the card and clamps the offset. */
internal class DragHandler(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val anchorRevealed: Float,
    private val anchorCollapsed: Float,
    private val scope: CoroutineScope,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        val currentOffset = offsetX.value
        // coerceIn needs anchorRevealed to be no greater than anchorCollapsed; with anchors -200
        // and 0, an offset of -190 dragged by -30 stops at -200.
        val newOffset = (currentOffset + dragAmount).coerceIn(anchorRevealed, anchorCollapsed)
        scope.launch { snapToOffset(offsetX, newOffset) }
    }
}
