/*
 * Hands the receiver animatable and onDismiss to safeDismiss, suspending on it and returning its
 * result.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.awaitSafeDismissPopup(
    onDismiss: () -> Unit
) = safeDismiss(this, onDismiss)
