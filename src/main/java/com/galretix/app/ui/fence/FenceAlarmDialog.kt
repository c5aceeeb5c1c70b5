/*
 * Shows one fence alarm as a modal alert dialog: a title, a detail card whose content scales and
 * fades in, and a single acknowledge button. The caller owns visibility and must remove the dialog
 * when onDismiss fires. All displayed text comes from the passed FenceAlarm.
 */
package com.galretix.app.ui.fence

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galretix.app.domain.model.FenceAlarm
import com.galretix.app.ui.theme.LightBg
import com.galretix.app.ui.theme.LightDanger
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 围栏报警弹窗
 */
@Composable
fun FenceAlarmDialog(
    alarm: FenceAlarm,
    onDismiss: () -> Unit,
) {
    // The state starts at false with a target of true, so AnimatedVisibility plays the enter
    // animation on first composition. remember has no key, so the same state object is kept when a
    // new alarm is passed in.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

    // Runs again whenever a different alarm is passed, setting the target back to visible.
    LaunchedEffect(alarm) {
        visibleState.targetState = true
    }

    // Both an outside tap or back press (onDismissRequest) and the confirm button call the same
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("已知晓")
            }
        },
        title = {
            Text(
                text = alarm.dialogTitle(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = LightDanger,
            )
        },
        text = {
            AnimatedVisibility(
                visibleState = visibleState,
                enter = scaleIn(animationSpec = tween(250), initialScale = 0.85f) +
                    fadeIn(animationSpec = tween(250)),
                exit = scaleOut(animationSpec = tween(200), targetScale = 0.85f) +
                    fadeOut(animationSpec = tween(200)),
            ) {
                // The card is clipped to 12dp corners before the background is drawn, so the
                // half-transparent fill follows the rounded shape.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(LightBg.copy(alpha = 0.5f))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only ENTER alarms use the primary colour; every other alarm type uses the
                    // danger colour.
                    Text(
                        text = alarm.typeLabel(),
                        color = if (alarm.type == FenceAlarm.AlarmType.ENTER) LightPrimary else LightDanger,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "围栏编号：#${alarm.fenceId}",
                        color = LightText,
                        fontSize = 14.sp,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // and the value is padded to five decimals, e.g. 31.2304 becomes "31.23040".
                    // The sign of the value is shown as is, next to the fixed N suffix.
                    Text(
                        text = "纬度：${"%.5f".format(Locale.US, alarm.lat)}°N",
                        color = LightTextMuted,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = "经度：${"%.5f".format(Locale.US, alarm.lng)}°E",
                        color = LightTextMuted,
                        fontSize = 13.sp,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The timestamp is read as epoch milliseconds and shown in the device's
                    // default time zone as time of day only, e.g. 14:05:09, with no date. The
                    // formatter is built again on each recomposition.
                    Text(
                        text = "时间：${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(alarm.timestamp))}",
                        color = LightTextMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
    )
}
