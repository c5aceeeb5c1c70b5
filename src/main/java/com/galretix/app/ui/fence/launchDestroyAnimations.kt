package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Runs the three destroy animations concurrently and returns the job of the last one.
internal fun CoroutineScope.launchDestroyAnimations(
    destroyScale: Animatable<Float, AnimationVector1D>,
    destroyRotation: Animatable<Float, AnimationVector1D>,
    destroyAlpha: Animatable<Float, AnimationVector1D>
): Job {
    // These jobs are children of the receiver scope, so cancelling that scope stops all three.
    launch { destroyScale.animateDestroyScale() }
    launch { destroyRotation.animateDestroyRotation() }
    // All three tweens last 200 ms, so this job ends near the others, but joining it does not wait
    // for them.
    return launch { destroyAlpha.animateDestroyAlpha() }
}
