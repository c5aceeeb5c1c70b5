/*
 * On pointer-up, chooses the revealed or collapsed anchor by comparing the current offset with
 * half the revealed anchor. It records that choice in isRevealed and then animates the offset
 * there in scope.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles pointer-up: moves the card to the nearest anchor. */
internal class DragEndAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val anchorRevealed: Float,
    private val anchorCollapsed: Float,
    private val scope: CoroutineScope,
    private val isRevealed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val current = offsetX.value
        // This is halfway from zero to the revealed anchor; for example, -200 gives -100, so an
        // offset of -150 settles revealed and -50 settles collapsed.
        val midPoint = anchorRevealed / 2f
        val target = when {
            current < midPoint -> anchorRevealed
            else -> anchorCollapsed
        }
        isRevealed.value = target < 0f
        scope.launch { animateOffsetTo(offsetX, target) }
    }
}
