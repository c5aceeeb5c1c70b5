package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchDestroyAnimations(
    destroyScale: Animatable<Float, AnimationVector1D>,
    destroyRotation: Animatable<Float, AnimationVector1D>,
    destroyAlpha: Animatable<Float, AnimationVector1D>
): Job {
    launch { animateDestroyScale(destroyScale) }
    launch { animateDestroyRotation(destroyRotation) }
    // All three run concurrently, but only the alpha job is returned, so joining it does not wait
    // for scale or rotation.
    return launch { animateDestroyAlpha(destroyAlpha) }
}
