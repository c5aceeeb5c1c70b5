package com.galretix.app.ui.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.ui.components.GlassCard
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
import java.util.Locale

// Draws the latest-location card: the source, the latitude and longitude, and the timestamp.
@Composable
private fun LatestLocationCard(record: LocationRecord) {
    GlassCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("最新定位", color = LightTextMuted, fontSize = 12.sp)
                // The weighted spacer takes all leftover width, pushing the source label to the
                // row's right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    record.source,
                    color = LightPrimary,
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Column {
                    Text("纬度", color = LightTextMuted, fontSize = 11.sp)
                    // Locale.US forces a "." decimal separator whatever the device locale, and
                    // %.6f pads to six decimals, so 39.9042 renders as "39.904200°". Monospace
                    // keeps each digit the same width as the value changes.
                    Text(
                        "%.6f°".format(Locale.US, record.latitude),
                        color = LightText,
                        fontSize = 22.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Column {
                    Text("经度", color = LightTextMuted, fontSize = 11.sp)
                    // Same formatting rule as latitude, so both values line up; 116.4074 renders
                    // as "116.407400°" and a negative value keeps its leading "-".
                    Text(
                        "%.6f°".format(Locale.US, record.longitude),
                        color = LightText,
                        fontSize = 22.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            Text(
                formatTimestamp(record.timestamp),
                color = LightTextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
