/*
 * Builds the animation that swaps one gauge number for the next. The new number fades in from
 * fully transparent while sliding up from below. At the same time the old number fades out to
 * transparent while sliding upward. Each slide is half the element's height, taken from the two
 * offset objects.
 */
package com.galretix.app.ui.signal

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

object GaugeCardTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    /**
     * For example, a number 80 px tall starts 40 px below its resting place, and the leaving
     * number ends 40 px above its own.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        fadeIn(initialAlpha = 0.0f).plus(
            slideInVertically(
            initialOffsetY = GaugeCardInOffset,
        )
        ).togetherWith(
            fadeOut(
                targetAlpha = 0.0f,
            ).plus(
                slideOutVertically(
                    targetOffsetY = GaugeCardOutOffset,
                ),
            ),
        )
}
