/*
 * Renders the body of a dialog that turns one tapped geographic point into a new fence, either a
 * circle centred on it or a square anchored at it. The caller owns the shape choice and the size
 * text as MutableState, so the dialog reads and writes them in place and every change recomposes
 * the dependent labels. Shape value 0 means circle and any other value means square; the toggle,
 * both hint texts and the confirm branch all use that same test. Cancelling only calls onDismiss,
 * while confirming builds a FenceConfig from the current state and the existing ids and hands it
 * to onConfirm.
 */
package com.galretix.app.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.radar.SeaTestRadarCalculator
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightText

@Composable
internal fun ColumnScope.AddFenceDialogContent(
    titleColor: Color,
    geo: SeaTestRadarCalculator.GeoPoint,
    mutedColor: Color,
    bodyColor: Color,
    shapeIndex: MutableState<Int>,
    sizeText: MutableState<String>,
    onDismiss: () -> Unit,
    existingIds: List<Long>,
    onConfirm: (FenceConfig) -> Unit,
) {
    // A fresh Column with its own padding and 12 dp spacing holds every row, so children are
    // stacked here rather than directly in the receiver scope.
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("新建电子围栏", color = titleColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)

        // Five decimal places of a degree is roughly one metre of latitude, so 30.12345678 prints
        // as 30.12346; String.format follows the default locale, which decides the decimal
        // separator.
        val fmt5 = "%.5f"
        // The N and E suffixes are fixed text, and the coordinates are printed with their sign as
        // stored.
        val coordText = "坐标：" + fmt5.format(geo.latitude) + "°N, " + fmt5.format(geo.longitude) + "°E"
        Text(coordText, color = mutedColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace)

        // Shape toggle
        Row(
            modifier = Modifier
                .background(Color(0xFFE3ECF5), RoundedCornerShape(999.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list position is the value stored in shapeIndex, so the first label writes 0 and
            // the second writes 1; tapping one recomposes both pills and the texts below.
            listOf("圆形", "正方形").forEachIndexed { i: Int, label: String ->
                Box(
                    modifier = Modifier
                        .then(if (shapeIndex.value == i) Modifier.background(Color.White, RoundedCornerShape(999.dp)) else Modifier)
                        .clip(RoundedCornerShape(999.dp))
                        .clickable { shapeIndex.value = i }
                        .padding(horizontal = 18.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (shapeIndex.value == i) LightPrimary else mutedColor,
                        fontSize = 13.sp,
                        fontWeight = if (shapeIndex.value == i) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        // Size input
        Text(
            if (shapeIndex.value == 0) "半径（米）" else "边长（米）",
            color = bodyColor, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        )
        // The raw text is stored unfiltered; the decimal keyboard only suggests input, and parsing
        // waits until confirm.
        OutlinedTextField(
            value = sizeText.value,
            onValueChange = { sizeText.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = LightText, fontSize = 15.sp, fontFamily = FontFamily.Monospace),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                cursorColor = LightPrimary,
                focusedBorderColor = LightPrimary,
                unfocusedBorderColor = Color(0xFFD0DAE5),
            ),
        )
        // The hint uses the same zero test as the confirm branch, so it always describes the shape
        // that will be built.
        Text(
            if (shapeIndex.value == 0) "以该点为圆心生成圆形围栏" else "以该点为左下角，向北/东延伸正方形",
            color = mutedColor, fontSize = 11.sp,
        )

        // Cancel and confirm sit at the right end with an 8 dp gap between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) {
                Text("取消", color = mutedColor)
            }
            Spacer(Modifier.width(8.dp))
            // The new id is one above the largest existing id, so an empty list gives 1. Text that
            // does not parse as a number, including an empty field, falls back to 50 metres.
            // Metres become degrees at 111000 m per degree of latitude. A degree of longitude
            // shrinks by cos(latitude), so 100 m gives about 0.0009° of latitude and, at 60°N,
            // about 0.0018° of longitude. A circle is centred on the point with the size as its
            // radius. A square keeps the point as its south-west corner and extends the size north
            // and east.
            TextButton(onClick = {
                // Generate unique fence ID
                val maxExistingId = existingIds.maxOrNull() ?: 0L
                val nextId = maxExistingId + 1L

                val sizeVal = sizeText.value.toDoubleOrNull() ?: 50.0
                val latDelta = sizeVal / 111000.0
                val lonDelta = sizeVal / (111000.0 * Math.cos(Math.toRadians(geo.latitude)))

                val fence = if (shapeIndex.value == 0) {
                    // The circle takes the size in metres directly, so the degree deltas computed
                    // above play no part here.
                    FenceConfig.createCircle(nextId, geo.latitude, geo.longitude, sizeVal)
                } else {
                    // Corners run south-west, north-west, north-east, south-east as
                    // latitude-longitude pairs without repeating the first. At 30°N with 111 m,
                    // latDelta is 0.001 and lonDelta is 0.001/cos 30° ≈ 0.001155, giving (30.0,
                    // 120.0), (30.001, 120.0), (30.001, 120.001155), (30.0, 120.001155) for a
                    // point at 120°E.
                    FenceConfig.createPolygon(
                        nextId,
                        listOf(
                            geo.latitude to geo.longitude,
                            geo.latitude + latDelta to geo.longitude,
                            geo.latitude + latDelta to geo.longitude + lonDelta,
                            geo.latitude to geo.longitude + lonDelta,
                        ),
                    )
                }
                onConfirm(fence)
            }) {
                // This handler calls only onConfirm and never onDismiss, so closing after a save
                // is left to the caller.
                Text("生成并保存", color = LightPrimary, fontWeight = FontWeight.Bold)
            }
        }
    }
}
