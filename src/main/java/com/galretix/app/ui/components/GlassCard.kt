/*
 * Two composables wrap caller content in a rounded, shadowed, bordered Material3 Card that fades
 * and scales in once when it first appears. Each card remembers an Animatable across
 * recompositions. A LaunchedEffect drives it from 0 to 1 over 300 ms, and a graphicsLayer block
 * reads its value to set alpha and scale. The dark variant differs only in default colors, shadow
 * tint, border width and inner padding.
 */
package com.galretix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.galretix.app.ui.theme.LightGlassBg
import com.galretix.app.ui.theme.LightGlassBorder

/**
 * The caller's modifier comes first and fillMaxWidth is added after it, so the card always spans
 * the available width. Content runs inside a Column scope.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    containerColor: Color = LightGlassBg,
    borderColor: Color = LightGlassBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    // ===== 入场动画：alpha 0→1 + scale 0.96→1.0 =====
    val entrance = remember { Animatable(0f) }
    // Because the effect is keyed on Unit, it starts once when the card enters composition and
    // does not restart on recomposition. Leaving composition cancels it.
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, animationSpec = tween(300, easing = FastOutSlowInEasing))
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The value is read inside the graphicsLayer lambda, so each animation frame
                // updates the layer without recomposing the card.
                val v = entrance.value
                alpha = v
                // For example, at v = 0.5 the scale is 0.98 and alpha is 0.5.
                scaleX = v * 0.04f + 0.96f          // scale: 0.96 → 1.00
                scaleY = 0.04f * v + 0.96f
            }
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = Color(0x0F405080),
                spotColor = Color(0x14285090)
            ),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        border = BorderStroke(0.5.dp, borderColor)
    ) {
        // The padding sits inside the Card, which keeps content clear of the border and the 18 dp
        // corners.
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
    }
}
/**
 * DarkGlassCard — dark frosted-glass variant of [GlassCard].
 */
@Composable
fun DarkGlassCard(
    modifier: Modifier = Modifier,
    containerColor: Color = Color(0xFF111827).copy(alpha = 0.65f),
    borderColor: Color = Color(0xFF3B82F6).copy(alpha = 0.18f),
    content: @Composable ColumnScope.() -> Unit
) {
    // The animation starts at 0, so the first frame is fully transparent at 0.96 scale.
    val entrance = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        entrance.animateTo(1f, animationSpec = tween(300, easing = FastOutSlowInEasing))
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                val v = entrance.value
                alpha = v
                scaleX = v * 0.04f + 0.96f
                scaleY = 0.04f * v + 0.96f
            }
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = Color(0xFF3B82F6).copy(alpha = 0.12f),
                spotColor = Color(0xFF3B82F6).copy(alpha = 0.08f)
            ),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = containerColor
        ),
        border = BorderStroke(0.8.dp, borderColor)
    ) {
        // The padding here is 14 dp, against 13 dp in the light card.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) { content() }
    }
}
