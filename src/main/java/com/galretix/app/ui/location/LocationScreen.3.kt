package com.galretix.app.ui.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.ui.components.GlassCard
import com.galretix.app.ui.theme.lightPrimary
import com.galretix.app.ui.theme.lightText
import com.galretix.app.ui.theme.lightTextMuted
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * SimpleDateFormat keeps mutable state, so this shared instance must be used from one thread at a
 * time. It takes the default locale and time zone once, when first loaded.
 */
private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

@Composable
private fun LocationRecordRow(record: LocationRecord) {
    GlassCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The weight lets this column take the spare width, pushing the source label to the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = String.format(Locale.US, "%.6f°, %.6f°", record.latitude, record.longitude),
                    color = lightText,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = formatTimestamp(record.timestamp),
                    color = lightTextMuted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            Text(
                text = record.source,
                color = lightPrimary,
                fontSize = 10.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
        }
    }
}

private fun formatTimestamp(timestamp: Long): String {
    // DateFormat accepts a Number here and reads it as epoch milliseconds, so timestamp must be in
    // milliseconds.
    return timeFormat.format(timestamp)
}
