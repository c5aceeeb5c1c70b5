package com.galretix.app.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.ui.theme.lightDanger
import com.galretix.app.ui.theme.lightSuccess

// Export toast card: a row with a status mark, the message, an optional share action
// and a close action.
@Composable
private fun ExportToastCard(
    message: String,
    isError: Boolean,
    onShare: (() -> Unit)? = null,
    onClose: () -> Unit
) {
    // Both states use the same 0.82 alpha, so only the hue differs.
    val bg = if (isError) lightDanger.copy(alpha = 0.82f) else lightSuccess.copy(alpha = 0.82f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (isError) "✕" else "✓",
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        // weight(1f) gives the message all width left after the fixed-size items, so long text
        // wraps inside the row and the share and close actions stay at the end.
        Text(
            message,
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        // The share action appears only when a callback is passed; with null the row holds just
        // the mark, message and close.
        if (onShare != null) {
            Box(
                Modifier
                    .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                    .clickable { onShare() }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) { Text("分享", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        // clickable comes before padding, so the horizontal padding is part of the tap area.
        Text(
            "✕",
            color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onClose() }.padding(horizontal = 4.dp)
        )
    }
}
