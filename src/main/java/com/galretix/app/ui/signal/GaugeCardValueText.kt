/*
 * Draws the content for each integer value of an animated gauge card.
 */
package com.galretix.app.ui.signal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galretix.app.ui.theme.SignalColors

/**
 * The value is shown as large semibold serif text. During a transition, each value gets its own
 * Text, so the old and new numbers overlap.
 */
val gaugeCardValueText: @Composable AnimatedContentScope.(Int) -> Unit = { animatedChannel ->
    Text(
        animatedChannel.toString(),
        color = SignalColors.PrimaryText,
        fontSize = 34.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
    )
}
