package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

suspend fun runFenceDestroy(
    onDeleteFence: () -> Unit,
    isDestroying: MutableState<Boolean>,
    destroyScale: Animatable<Float, AnimationVector1D>,
    destroyRotation: Animatable<Float, AnimationVector1D>,
    destroyAlpha: Animatable<Float, AnimationVector1D>
) {
    isDestroying.value = true
    // coroutineScope waits for every launched child, not just the returned job, so deletion
    // follows all the animations.
    coroutineScope { runDestroyAnimations(destroyScale, destroyRotation, destroyAlpha) }
    // Skipped if the caller is cancelled before both scopes complete.
    onDeleteFence()
}
