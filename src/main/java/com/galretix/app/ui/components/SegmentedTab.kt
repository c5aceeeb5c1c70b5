/*
 * Draws a pill-shaped row of equal-width text tabs and reports taps through a callback. The
 * component holds no selection of its own: the caller passes selectedIndex and must pass back the
 * index it gets from onSelect for the highlight to move. Whenever the selection changes, each tab
 * animates its text color and a 0-to-1 progress value with a medium-stiffness spring, and that
 * progress sets the font weight. The selected tab is drawn as a white, shadowed pill, while the
 * others stay transparent on the tinted track.
 */
package com.galretix.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightTextSecondary

/**
 * If selectedIndex matches no position, for example -1, every tab renders unselected; an empty
 * items list leaves only the empty track.
 */
@Composable
fun SegmentedTab(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0x99EDF2F8), RoundedCornerShape(999.dp))
            .padding(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tab's animation state is tied to its position in the loop, so reordering items
            // moves the animation state along with the positions, not the labels.
            items.forEachIndexed { index, label ->
                val isSelected = index == selectedIndex

                val textColor by animateColorAsState(
                    targetValue = if (isSelected) LightPrimary else LightTextSecondary,
                    animationSpec = spring(stiffness = Spring.StiffnessMedium),
                    label = "tabTextColor_$index"
                )

                // This value stays between 0 and 1 and is shared with the text weight below, so
                // color and weight settle together.
                val weightProgress by animateFloatAsState(
                    targetValue = if (isSelected) 1f else 0f,
                    animationSpec = spring(stiffness = Spring.StiffnessMedium),
                    label = "tabWeight_$index"
                )

                // Equal weights split the row evenly, so three tabs each take a third of the
                // width, less the 3dp gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .then(
                            if (isSelected) {
                                Modifier
                                    .shadow(
                                        elevation = 6.dp,
                                        shape = RoundedCornerShape(999.dp),
                                        ambientColor = Color(0x14405080),
                                        spotColor = Color(0x1A2D7DDD)
                                    )
                                    .background(Color(0xF2FFFFFF), RoundedCornerShape(999.dp))
                            } else {
                                // Clipping keeps the click ripple inside the rounded shape even
                                // though no background is drawn.
                                Modifier.clip(RoundedCornerShape(999.dp))
                            }
                        )
                        .clickable { onSelect(index) },
                    contentAlignment = Alignment.Center
                ) {
                    // With the standard weights of 500 and 600, a progress of 0.5 gives a weight
                    // of 550, truncated to an Int.
                    Text(
                        text = label,
                        color = textColor,
                        fontSize = 14.sp,
                        // Interpolates between Medium and SemiBold as the tab becomes selected
                        fontWeight = FontWeight(
                            (FontWeight.Medium.weight +
                                (FontWeight.SemiBold.weight - FontWeight.Medium.weight) * weightProgress).toInt()
                        ),
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}
