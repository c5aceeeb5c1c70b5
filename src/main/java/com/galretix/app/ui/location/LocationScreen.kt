/*
 * Renders the location tab: a header with today's count, a radar, today's latest fix, action
 * buttons and up to three recent rows, with in-screen navigation to a history list and a per-day
 * detail list. LocationScreen keeps the current view and the radar clear time in remembered state,
 * filters records down to today's day label, and passes export, share, delete and fence actions up
 * through callbacks. The export toast is driven by the caller's exportMessage. A non-null message
 * is shown, then cleared through onConsumeExportMessage after a delay or when the user closes it.
 * Today's list and the detail screen decide a record's day the same way: they format its timestamp
 * with dayLabelFormat and compare the result with a label.
 */
package com.galretix.app.ui.location

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.DailyStat
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.ui.components.GlassCard
import com.galretix.app.ui.theme.LightBg
import com.galretix.app.ui.theme.LightBgTop
import com.galretix.app.ui.theme.LightDanger
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightPrimaryDeep
import com.galretix.app.ui.theme.LightSuccess
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** 按日分组日期标签用 */
val dayLabelFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

/**
 * 定位时间显示格式. SimpleDateFormat keeps mutable state, so this shared instance must be used from
 * one thread at a time. It takes the default locale and time zone once, when first loaded.
 */
private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/** 导出 Toast 自动收起时长（毫秒） */
private const val TOAST_AUTO_DISMISS_MS = 2500L

/**
 * The caller owns all export state (message, error flag, uri); this screen only reports requests
 * and consumption. The view and the radar clear time live in remember, so they survive
 * recomposition but reset to their initial values if this composable leaves the composition.
 */
@Composable
fun LocationScreen(
    locationRecords: List<LocationRecord>,
    dailyStats: List<DailyStat>,
    fenceConfigs: List<FenceConfig>,
    exportMessage: String?,
    exportIsError: Boolean,
    exportUri: Uri?,
    onExportRequest: (dateLabel: String) -> Unit,
    onShareFile: (Uri) -> Unit,
    onDeleteDate: (dateLabel: String) -> Unit,
    onConsumeExportMessage: () -> Unit,
    modifier: Modifier = Modifier,
    /** 设置围栏回调 */
    onSetFence: (FenceConfig) -> Unit = {}
) {
    // Starts on Main. History and Detail are reached only through the click handlers and callbacks
    // below, and Detail carries the day label it shows.
    var view by remember { mutableStateOf<LocationView>(LocationView.Main) }
    // 雷达清空后的截止时间戳；null 表示未清空
    var radarClearAfterMillis by remember { mutableStateOf<Long?>(null) }
    // The label is read on each composition, so past midnight the next one (a new record, say)
    // moves the screen on to the new day. It uses the device's default locale and time zone, as
    // dayLabelFormat does.
    val todayLabel = dayLabelFormat.format(Date())
    // Recomputed only when locationRecords or the day changes. Filtering keeps the input order, so
    // the latest card and the three-row list show whichever records come first in locationRecords.
    val todayRecords = remember(locationRecords, todayLabel) {
        // Each record's timestamp is formatted to a day string and compared with today's. For
        // example, a record at 23:59:59 yesterday yields yesterday's label and is dropped, while
        // one at 00:00:01 today is kept. Every record is formatted on each recompute.
        locationRecords.filter { dayLabelFormat.format(Date(it.timestamp)) == todayLabel }
    }

    // 导出提示：显示一段时间后通知上层清除；Toast 是否显示由上层 message 是否为 null 决定
    LaunchedEffect(exportMessage) { if (exportMessage != null) { delay(TOAST_AUTO_DISMISS_MS); onConsumeExportMessage() } }

    // The toast sits after the when block inside this Box, so it is drawn above whichever view is
    // active and aligned to the top centre on its own.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Copying view into a local val lets the Detail branch smart-cast and read dateLabel,
        // which cannot be done on the delegated var directly.
        when (val currentView = view) {
            LocationView.Main -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(LightBgTop, LightBg)))
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // 页头（装饰竖杠 + 标题 + 今日条数）
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A 3 by 14 dp gradient bar used only as a decorative marker before the
                        // title.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(14.dp)
                                .background(
                                    Brush.verticalGradient(listOf(LightPrimary, LightPrimaryDeep)),
                                    RoundedCornerShape(2.dp)
                                )
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "定位数据",
                            color = LightText,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Serif,
                            letterSpacing = 1.sp
                        )
                        // The weighted spacer takes all free width, pushing today's count to the
                        // right edge.
                        Spacer(Modifier.weight(1f))
                        Text(
                            "今天 ${todayRecords.size} 条",
                            color = LightTextMuted,
                            fontSize = 12.sp
                        )
                    }

                    // 雷达图
                    SeaTestRadar(
                        locationRecords = locationRecords,
                        fenceConfigs = fenceConfigs,
                        clearAfterMillis = radarClearAfterMillis,
                        onClearRadar = { radarClearAfterMillis = System.currentTimeMillis() },
                        onSetFence = onSetFence,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // 最近定位
                    if (todayRecords.isEmpty()) {
                        // Empty-state card, shown when no record has today's label. The radar
                        // above still receives the full locationRecords list, so it is not limited
                        // by this check.
                        GlassCard {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text("今天暂无定位数据", color = LightTextMuted, fontSize = 14.sp)
                                Spacer(Modifier.height(6.dp))
                                Text("雷达仍会显示最近 15 分钟有效定位；历史可在「查看历史」中找到", color = LightTextMuted, fontSize = 12.sp)
                                Spacer(Modifier.height(12.dp))
                                // Opens History directly, so a user with no data today can still
                                // reach earlier days.
                                Box(
                                    modifier = Modifier
                                        .background(LightPrimary.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                                        .clickable { view = LocationView.History }
                                        .padding(horizontal = 20.dp, vertical = 10.dp)
                                ) {
                                    Text("查看历史", color = LightPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    } else {
                        // 最近 1 条真实定位
                        LatestLocationCard(todayRecords.first())

                        // 操作按钮
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Only this button is weighted, so it fills the width left over after
                            // the history button takes its content width. It exports todayLabel,
                            // the same label used for the filter above.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(LightPrimary.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                                    .clickable { onExportRequest(todayLabel) }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("导出今天", color = LightPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                            Box(
                                modifier = Modifier
                                    .background(LightPrimary.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                                    .clickable { view = LocationView.History }
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("查看历史", color = LightPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }

                        // 最近 3 条真实定位
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text("最新 3 条定位", color = LightTextMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                            // take(3) simply returns fewer rows when there are fewer than three
                            // records. The first row shows the same record as the latest card
                            // above.
                            todayRecords.take(3).forEach { record ->
                                LocationRecordRow(record)
                            }
                        }
                    }
                }
            }
            LocationView.History -> {
                // History gets only the daily stats. Opening a day switches to Detail with that
                // day's label, and deletion is handed straight to the caller.
                HistoryScreen(
                    dailyStats = dailyStats,
                    onBack = { view = LocationView.Main },
                    onOpenDay = { view = LocationView.Detail(it) },
                    onDeleteDate = onDeleteDate,
                    modifier = Modifier.fillMaxSize()
                )
            }
            is LocationView.Detail -> {
                // Detail receives the full locationRecords rather than todayRecords because its
                // day can be any date; it does its own filtering. Back returns to History, not
                // Main.
                LocationDayDetailScreen(
                    dateLabel = currentView.dateLabel,
                    records = locationRecords,
                    onBack = { view = LocationView.History },
                    onExport = { onExportRequest(currentView.dateLabel) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Toast：导出提示浮层条，各视图都显示
        AnimatedVisibility(
            visible = exportMessage != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 14.dp, end = 14.dp, top = 10.dp),
            enter = slideInVertically(initialOffsetY = { fullHeight -> -fullHeight }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { fullHeight -> -fullHeight }) + fadeOut()
        ) {
            // The content lambda reads exportMessage directly, so it has to handle null itself.
            // Share is offered only for a success that also has a uri: with exportIsError false
            // but exportUri null, onShare is null and no share button appears.
            exportMessage?.let { msg ->
                ExportToastCard(
                    message = msg,
                    isError = exportIsError,
                    onShare = if (!exportIsError && exportUri != null) { { onShareFile(exportUri) } } else null,
                    onClose = onConsumeExportMessage
                )
            }
        }
    }
}

// Draws the latest-location card: the source, the latitude and longitude, and the timestamp.
@Composable
private fun LatestLocationCard(record: LocationRecord) {
    // The card is fed todayRecords.first(), so it shows whichever of today's records comes first
    // in the caller's order.
    GlassCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("最新定位", color = LightTextMuted, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    record.source,
                    color = LightPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Column {
                    Text("纬度", color = LightTextMuted, fontSize = 11.sp)
                    // Locale.US fixes the decimal point whatever the device locale is, and six
                    // decimals pad shorter values. For example, 31.2304 becomes "31.230400°".
                    Text(
                        "%.6f°".format(Locale.US, record.latitude),
                        color = LightText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Column {
                    Text("经度", color = LightTextMuted, fontSize = 11.sp)
                    Text(
                        "%.6f°".format(Locale.US, record.longitude),
                        color = LightText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // Formatted through the shared timeFormat, so this must run on the thread that
            // composes.
            Text(
                formatTimestamp(record.timestamp),
                color = LightTextMuted,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Draws one compact record row: coordinates on one line, time beneath, source on the right.
 * Today's three-row list and the detail screen both use it.
 */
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
            // The weighted column takes the free width so the source label stays pinned to the
            // right edge, however long the coordinates are.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // One format call with Locale.US, matching the latest card's decimals. For
                // example, (31.2304, 121.4737) becomes "31.230400°, 121.473700°".
                Text(
                    text = String.format(Locale.US, "%.6f°, %.6f°", record.latitude, record.longitude),
                    color = LightText,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = formatTimestamp(record.timestamp),
                    color = LightTextMuted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            Text(
                text = record.source,
                color = LightPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * DateFormat.format accepts a Number as epoch milliseconds, so the Long is passed without wrapping
 * it in a Date. Uses the shared, non-thread-safe timeFormat.
 */
private fun formatTimestamp(timestamp: Long): String {
    return timeFormat.format(timestamp)
}

// Export toast card: a row with a status mark, the message, an optional share action
// and a close action.
@Composable
private fun ExportToastCard(
    message: String,
    isError: Boolean,
    onShare: (() -> Unit)? = null,
    onClose: () -> Unit
) {
    // Error and success use the same 0.82 alpha, so only the hue tells them apart, along with the
    // mark drawn next.
    val bg = if (isError) LightDanger.copy(alpha = 0.82f) else LightSuccess.copy(alpha = 0.82f)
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
        Text(
            message,
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        // The share action appears only when a handler is given. LocationScreen passes null for
        // errors or when there is no uri.
        if (onShare != null) {
            Box(
                Modifier
                    .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                    .clickable { onShare() }
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) { Text("分享", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
        }
        // Close calls the same consume callback as the auto-dismiss. Once the caller clears
        // exportMessage, the LaunchedEffect keyed on it restarts and its pending delay is
        // cancelled, so the callback is not fired a second time for that message.
        Text(
            "✕",
            color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onClose() }.padding(horizontal = 4.dp)
        )
    }
}

/** One day's records (by [dayLabelFormat]), oldest first, with back and export. */
@Composable
fun LocationDayDetailScreen(
    dateLabel: String,
    records: List<LocationRecord>,
    onBack: () -> Unit,
    onExport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filtered by formatted day, then sorted by timestamp ascending, unlike today's list, which
    // keeps the input order. For example, timestamps 1000 and 500 on the same day are shown as
    // 500, then 1000. Recomputed only when records or dateLabel change.
    val dayRecords = remember(records, dateLabel) {
        records.filter { dayLabelFormat.format(Date(it.timestamp)) == dateLabel }.sortedBy { it.timestamp }
    }
    Column(
        modifier = modifier
            .background(Brush.verticalGradient(listOf(LightBgTop, LightBg)))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back only calls onBack. LocationScreen maps that to the History view.
            Text("‹ 返回", color = LightPrimary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onBack).padding(6.dp))
            Spacer(Modifier.weight(1f))
            Text(dateLabel, color = LightText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // Export has no argument here. The caller binds it, and LocationScreen exports this
            // screen's dateLabel.
            Box(
                modifier = Modifier
                    .background(LightPrimary.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .clickable(onClick = onExport)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                Text("导出", color = LightPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
        // Counts the filtered records. A day with none shows a count of 0 and no rows below it.
        Text("共 ${dayRecords.size} 条定位", color = LightTextMuted, fontSize = 12.sp)
        dayRecords.forEach { LocationRecordRow(it) }
    }
}
