/*
 * Shows per-day location summaries from a list of DailyStat and lets the user open a day or delete
 * all of its records. HistoryScreen draws the header and then either an empty message or a lazy
 * list of SwipeableDayCard items. Each card draws DayCardFront over a red delete strip. Dragging a
 * card right past half of 80 dp leaves it open, and tapping the uncovered strip stores that day's
 * label in pendingDelete, which raises a confirmation dialog. Only that dialog's confirm button
 * calls onDeleteDate.
 */
package com.galretix.app.ui.location

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.IntOffset
import com.galretix.app.domain.model.DailyStat
import com.galretix.app.ui.theme.LightBg
import com.galretix.app.ui.theme.LightBgTop
import com.galretix.app.ui.theme.LightCardBg
import com.galretix.app.ui.theme.LightDanger
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightPrimaryDeep
import com.galretix.app.ui.theme.LightStroke
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 历史数据选日页：按日期聚合的卡片列表，点击进入对应日期；
 * 也可滑动后删除整天的全部记录。
 */
@Composable
fun HistoryScreen(
    dailyStats: List<DailyStat>,
    onBack: () -> Unit,
    onOpenDay: (String) -> Unit,
    onDeleteDate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds the label of the day awaiting confirmation, and null means no dialog. A card's delete
    // strip sets it, and confirm, cancel or dismissal clears it.
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    // Confirm runs onDeleteDate with the label captured here before clearing the state.
    pendingDelete?.let { date ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { onDeleteDate(date); pendingDelete = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除记录") },
            text = { Text("确定删除 $date 的全部定位记录吗？此操作不可恢复。") }
        )
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(LightBgTop, LightBg)))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .background(LightPrimary.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    "← 返回",
                    color = LightPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.width(10.dp))
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(14.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(LightPrimary, LightPrimaryDeep)
                        ),
                        RoundedCornerShape(2.dp)
                    )
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "历史数据",
                color = LightText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.weight(1f))
        }
        // Both branches take weight(1f), so the header stays at the top whether the placeholder or
        // the list fills the rest.
        if (dailyStats.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text("暂无历史数据", color = LightTextMuted, fontSize = 14.sp)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by dateLabel, and LazyColumn needs unique keys, so a label must
                // not appear twice in dailyStats. The same label is what onOpenDay receives and
                // what a delete request stores.
                items(dailyStats, key = { it.dateLabel }) { stat ->
                    SwipeableDayCard(
                        stat = stat,
                        onClick = { onOpenDay(stat.dateLabel) },
                        onRevealDelete = { pendingDelete = stat.dateLabel }
                    )
                }
            }
        }
    }
}

/**
 * Times use the device locale and time zone. Labels are parsed with a fixed US locale, so the
 * numeric yyyy-MM-dd pattern reads the same on any device.
 */
private val hmsFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
private val parseFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * Epoch milliseconds become a time of day only, so a card shows hours, minutes and seconds without
 * the day.
 */
private fun formatHms(ts: Long) = hmsFormat.format(Date(ts))

/**
 * Appends the weekday, in Chinese locale names, to a yyyy-MM-dd label. If parsing returns null or
 * throws, the label is shown unchanged.
 */
private fun formatDateLabel(label: String): String = try {
    val d = parseFormat.parse(label)
    if (d == null) label else SimpleDateFormat("yyyy-MM-dd EEE", Locale.CHINA).format(d)
} catch (_: Exception) {
    label
}

@Composable
internal fun SwipeableDayCard(
    stat: DailyStat,
    onClick: () -> Unit,
    onRevealDelete: () -> Unit
) {
    val density = LocalDensity.current
    // All swipe thresholds derive from this width. At density 2.0 it is 160 px, so the card counts
    // as open past 80 px and can be dragged at most to 320 px.
    val deleteWidthPx = with(density) { 80.dp.toPx() }
    val cardShape = RoundedCornerShape(12.dp)
    val scope = rememberCoroutineScope()

    // The card's rightward shift in pixels: 0 when closed, deleteWidthPx when open. It is keyed on
    // dateLabel, so a list slot reused for another day starts closed again; wasOpened is keyed the
    // same way.
    val offset = remember(stat.dateLabel) { Animatable(0f) }
    val isOpen = offset.value > deleteWidthPx / 2
    val haptic = LocalHapticFeedback.current
    var wasOpened by remember(stat.dateLabel) { mutableStateOf(false) }
    // Fades in the strip's label as the card slides. At 40 px of a 160 px strip the alpha is 0.25,
    // and it stays at 1 when the card is overdragged.
    val revealProgress = (offset.value / deleteWidthPx).coerceIn(0f, 1f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(LightDanger, cardShape)
        ) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 22.dp)
                    .graphicsLayer { alpha = revealProgress },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("✕", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("删除", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        // The offset moves only the drawing, not the layout, so the red background shows through
        // on the left as the card slides right. Clicks are off while the card is open, so tapping
        // it neither opens the day nor closes it; only a drag closes it.
        DayCardFront(
            stat = stat,
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .shadow(
                    3.dp,
                    cardShape,
                    ambientColor = LightPrimary.copy(alpha = 0.10f),
                    spotColor = LightPrimary.copy(alpha = 0.14f)
                )
                .background(LightCardBg, cardShape)
                .border(0.6.dp, LightStroke, cardShape)
                .clickable(enabled = !isOpen, onClick = onClick)
                .pointerInput(stat.dateLabel) {
                    // pointerInput is keyed on dateLabel, so gesture detection restarts when the
                    // date changes. On drag start, the handler records whether the card was
                    // already open, so the end handler can tell a new opening from a drag that
                    // stays open.
                    detectHorizontalDragGestures(
                        onDragStart = { wasOpened = offset.value > deleteWidthPx / 2 },
                        onDragEnd = {
                            val open = offset.value > deleteWidthPx / 2
                            // Vibrate only when the card newly snaps open
                            if (open && !wasOpened) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            scope.launch { offset.animateTo(if (open) deleteWidthPx else 0f) }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag settles by the same threshold but gives no
                                // haptic feedback.
                                offset.animateTo(if (offset.value > deleteWidthPx / 2) deleteWidthPx else 0f)
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // snapTo is a suspend call, so each delta runs in its own launched
                                // coroutine; it also stops any settle animation still running. At
                                // density 2.0, a delta of +200 from 150 px gives 350, clamped to
                                // 320. A delta of -50 from 30 px gives -20, clamped to 0, so the
                                // card never moves left of its resting place.
                                val newOff = offset.value + dragAmount
                                offset.snapTo(
                                    when {
                                        newOff < 0f -> 0f
                                        newOff > deleteWidthPx * 2 -> deleteWidthPx * 2
                                        else -> newOff
                                    }
                                )
                            }
                        }
                    )
                }
        )

        // Drawn after the card, so it sits on top of the red strip the shifted card uncovers. It
        // takes the card's height and, at the start, an 80 dp width that matches deleteWidthPx. It
        // only asks for confirmation and never deletes directly.
        if (isOpen) {
            // wrapContentWidth(Alignment.Start) comes before width(80.dp). This order lets the
            // narrower box sit at the left instead of being stretched to the full card by
            // matchParentSize.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .wrapContentWidth(Alignment.Start)
                    .width(80.dp)
                    .clickable(onClick = onRevealDelete)
            )
        }
    }
}

@Composable
private fun DayCardFront(stat: DailyStat, modifier: Modifier = Modifier) {
    // The padding comes after the caller's modifier chain, so the background, border, click and
    // drag areas all include it.
    Row(
        modifier = modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weighted column takes all the width the link text leaves, which pushes "查看 ›" to the
        // right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                formatDateLabel(stat.dateLabel),
                color = LightText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "共 ${stat.count} 条 · ${formatHms(stat.firstTs)} → ${formatHms(stat.lastTs)}",
                color = LightTextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
            // The alarm row appears only for a positive alarmCount; otherwise the card shows just
            // the two text lines.
            if (stat.alarmCount > 0) {
                Spacer(Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(LightDanger, RoundedCornerShape(50))
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        "${stat.alarmCount} 条报警",
                        color = LightDanger,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
        Text(
            "查看 ›",
            color = LightPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
