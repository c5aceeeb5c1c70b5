/*
 * Renders a radar view of recent location fixes and configured fences that refreshes once a
 * second, and lets the user select a fence or create a new one by tapping. SeaTestRadar holds all
 * view state and asks SeaTestRadarCalculator for a Snapshot in meters. It hands that Snapshot to
 * RadarCanvas for drawing and to RadarStatus for text. Drawing, tap hit-testing and
 * tap-to-coordinate conversion each build a RadarMapping from the same viewport, scale and pan, so
 * screen and meter positions agree only while those three inputs match. A tap that hits no fence
 * is turned back into latitude and longitude and opens AddFenceDialog, whose confirmed FenceConfig
 * leaves through onSetFence.
 */
package com.galretix.app.ui.location

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.domain.radar.SeaTestRadarCalculator
import com.galretix.app.domain.radar.SeaTestRadarCalculator.GeoPoint
import com.galretix.app.domain.radar.SeaTestRadarCalculator.PointM
import com.galretix.app.domain.radar.SeaTestRadarCalculator.RadarFence
import com.galretix.app.domain.radar.SeaTestRadarCalculator.Snapshot
import com.galretix.app.ui.components.GlassCard
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightPrimaryDeep
import com.galretix.app.ui.theme.LightStroke
import com.galretix.app.ui.theme.LightSuccess
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Fence colors are picked by list position modulo six, so the seventh fence reuses the first color
 * and colors shift when fences are reordered.
 */
private val radarPalette = listOf(
    Color(0xFF2D7DDD),
    Color(0xFF34C759),
    Color(0xFFFF9500),
    Color(0xFFAF52DE),
    Color(0xFF00A9A5),
    Color(0xFFE25563),
)

/**
 * One formatter shared by every RadarStatus call; it uses the device's default locale and time
 * zone, so the "last update" time is local wall-clock time.
 */
private val shortTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

/**
 * Owns the radar's view state (clock, follow mode, zoom, pan, selection, pending new fence) and
 * rebuilds the Snapshot whenever inputs or the clock change; clearing and fence creation are
 * delegated to the caller through onClearRadar and onSetFence.
 */
@Composable
fun SeaTestRadar(
    locationRecords: List<LocationRecord>,
    fenceConfigs: List<FenceConfig>,
    clearAfterMillis: Long?,
    onClearRadar: () -> Unit,
    modifier: Modifier = Modifier,
    onSetFence: (FenceConfig) -> Unit = {},
) {
    // Wall-clock time fed into buildSnapshot, so anything the calculator ages out against
    // clearAfterMillis drops off even when no new fix arrives.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // True means the calculator's viewport is drawn unmodified; any pinch or drag turns it off and
    // the user's scale and pan take over.
    var autoFollow by remember { mutableStateOf(true) }
    // Only an explicit tap sets this; while it is null, or names a fence no longer in the
    // snapshot, the selection falls back to the nearest fence.
    var selectedFenceId by remember { mutableStateOf<Long?>(null) }
    // Multiplicative zoom factor, ignored while autoFollow is true but kept, so it resumes from
    // its last value until the reset button sets it back to 1.
    var userScale by remember { mutableFloatStateOf(1f) }
    var userPan by remember { mutableStateOf(Offset.Zero) }
    // Non-null only while AddFenceDialog is open; it holds the tapped point already converted to
    // latitude and longitude.
    var pendingNewFenceGeo by remember { mutableStateOf<GeoPoint?>(null) }
    val context = LocalContext.current

    // Keyed on Unit, so one ticker runs for the composable's whole lifetime and is cancelled when
    // it leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis = System.currentTimeMillis()
            // One-second ticks make the snapshot below recompute every second, even when the
            // location list is unchanged.
            delay(1_000)
        }
    }

    // The clock is a key, so this remember does not cache across ticks; it only skips rebuilding
    // on recompositions that change none of these four values.
    val snapshot = remember(locationRecords, fenceConfigs, clearAfterMillis, nowMillis) {
        SeaTestRadarCalculator.buildSnapshot(
            locationRecords = locationRecords,
            fenceConfigs = fenceConfigs,
            nowMillis = nowMillis,
            clearAfterMillis = clearAfterMillis,
        )
    }
    // A tapped fence wins; otherwise nearestFence from the calculator is highlighted, so a fence
    // is selected whenever the snapshot offers one.
    val selectedFence = snapshot.fences.firstOrNull {
        selectedFenceId == it.config.id
    } ?: snapshot.nearestFence

    GlassCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "雷达",
                        color = LightText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Serif,
                    )
                    Text(
                        "App 辅助参考 · 正式报警以船舶固件为准",
                        color = LightTextMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                RadarChip(
                    text = if (autoFollow) "自动跟随" else "手动查看",
                    color = if (autoFollow) LightSuccess else LightPrimary,
                )
                Spacer(Modifier.width(6.dp))
                // Clearing is not done here; the caller owns the records and decides what
                // onClearRadar removes.
                SmallRadarButton("清空雷达", onClick = onClearRadar)
                Spacer(Modifier.width(6.dp))
                // Re-centre button: going back to auto-follow also resets zoom and pan, so the
                // next manual gesture starts from the calculator's viewport.
                SmallRadarButton("◎") {
                    autoFollow = true
                    userScale = 1f
                    userPan = Offset.Zero
                }
            }

            // Tap and transform handling are split into two pointerInput blocks with different
            // keys, so only the tap handler restarts when a new snapshot arrives.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFFF8FBFF), Color(0xFFEEF5FF)),
                        ),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .border(0.6.dp, LightStroke, RoundedCornerShape(16.dp))
                    .pointerInput(snapshot) {
                        // The handler captures the snapshot it was started with, which is why
                        // pointerInput is keyed on snapshot; autoFollow, scale and pan are read
                        // from state at tap time.
                        detectTapGestures { tap ->
                            val tappedFence = findTappedFence(
                                tap = tap,
                                snapshot = snapshot,
                                canvasSize = size.toSize(),
                                autoFollow = autoFollow,
                                userScale = userScale,
                                userPan = userPan,
                            )
                            // Hitting a fence only selects it; it never opens the creation dialog.
                            if (tappedFence != null) {
                                selectedFenceId = tappedFence.config.id
                            } else {
                                // This mapping must be built exactly like the one in RadarCanvas,
                                // or the created fence lands away from where the user tapped.
                                val mapping = RadarMapping(
                                    viewport = snapshot.viewport,
                                    size = size.toSize(),
                                    scale = if (autoFollow) 1f else userScale,
                                    pan = if (autoFollow) Offset.Zero else userPan,
                                )
                                // When the snapshot has no currentGeo, toGeo returns null and no
                                // dialog opens, so fences can only be created after a first fix.
                                pendingNewFenceGeo = snapshot.toGeo(mapping.fromCanvas(tap))
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        // Rotation and centroid are ignored; zoom multiplies and pan adds, e.g.
                        // two 1.5x pinches give a scale of 2.25.
                        detectTransformGestures { _, pan, zoom, _ ->
                            autoFollow = false
                            userScale *= zoom
                            userPan += pan
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Receives the resolved selection id, so the fallback nearest fence is also drawn
                // highlighted.
                RadarCanvas(
                    snapshot = snapshot,
                    selectedFenceId = selectedFence?.config?.id,
                    autoFollow = autoFollow,
                    userScale = userScale,
                    userPan = userPan,
                    modifier = Modifier.fillMaxSize(),
                )
                // Fixed north marker; nothing here rotates the drawing, so it assumes the
                // calculator's meters are laid out north-up.
                Text(
                    "N",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                        .background(Color.White.copy(alpha = 0.76f), CircleShape)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = LightPrimaryDeep,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Overlay shown until the calculator reports a current position; the grid and any
                // fences still draw beneath it.
                if (snapshot.current == null) {
                    Text(
                        "等待定位",
                        modifier = Modifier.align(Alignment.Center),
                        color = LightTextMuted,
                        fontSize = 13.sp,
                    )
                }
            }

            // Status text uses the same selectedFence as the canvas highlight, so the text and the
            // highlighted fence refer to the same fence.
            RadarStatus(snapshot = snapshot, selectedFence = selectedFence)
        }
    }

    // The dialog sits outside GlassCard but inside this composable, so it is dismissed simply by
    // clearing pendingNewFenceGeo.
    pendingNewFenceGeo?.let { geo ->
        AddFenceDialog(
            geo = geo,
            existingIds = fenceConfigs.map { it.id },
            onConfirm = { fenceConfig ->
                onSetFence(fenceConfig)
                pendingNewFenceGeo = null
            },
            onDismiss = { pendingNewFenceGeo = null },
        )
    }
}

/**
 * Paints the snapshot in layers; later draws cover earlier ones, so the order is grid, fences,
 * track line, track dots, current position, then scale bar.
 */
@Composable
private fun RadarCanvas(
    snapshot: Snapshot,
    selectedFenceId: Long?,
    autoFollow: Boolean,
    userScale: Float,
    userPan: Offset,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Scale and pan are replaced by identity in auto-follow mode, matching the two mappings
        // built for tap handling.
        val mapping = RadarMapping(
            viewport = snapshot.viewport,
            size = size,
            scale = if (autoFollow) 1f else userScale,
            pan = if (autoFollow) Offset.Zero else userPan,
        )

        drawGrid(mapping)

        // A fence is drawn as a circle when it has both a center and a radius, otherwise as a
        // polygon with at least three vertices; a fence with neither is skipped.
        snapshot.fences.forEachIndexed { index, radarFence ->
            val color = radarPalette[index % radarPalette.size]
            // Selection only changes fill alpha and stroke width, doubling the fill opacity from
            // 0.12 to 0.24.
            val selected = radarFence.config.id == selectedFenceId
            val fillAlpha = if (selected) 0.24f else 0.12f
            val strokeWidth = if (selected) 3.5f else 2.2f

            val center = radarFence.center
            val radius = radarFence.radiusM
            if (center != null && radius != null) {
                val centerOffset = mapping.toCanvas(center)
                // Radius is converted to pixels by mapping a point one radius east of the center
                // and measuring the horizontal gap, which picks up both viewport scale and user
                // zoom.
                val edgeOffset = mapping.toCanvas(PointM(center.x + radius, center.y))
                val radiusPx = abs(edgeOffset.x - centerOffset.x)
                drawCircle(
                    color = color.copy(alpha = fillAlpha),
                    radius = radiusPx,
                    center = centerOffset,
                )
                drawCircle(
                    color = color,
                    radius = radiusPx,
                    center = centerOffset,
                    style = Stroke(width = strokeWidth),
                )
                // Label sits 8 px right of the center; y is 8 px up, and drawTextLabel treats y as
                // the text baseline.
                drawTextLabel(
                    text = "#${radarFence.config.id}",
                    topLeft = centerOffset + Offset(8f, -8f),
                    color = color,
                )
            } else if (radarFence.vertices.size >= 3) {
                // Vertices are joined in list order and closed back to the first, so the
                // calculator's vertex order defines the outline.
                val path = Path()
                radarFence.vertices.forEachIndexed { vertexIndex, vertex ->
                    val offset = mapping.toCanvas(vertex)
                    if (vertexIndex == 0) {
                        path.moveTo(offset.x, offset.y)
                    } else {
                        path.lineTo(offset.x, offset.y)
                    }
                }
                path.close()
                drawPath(path = path, color = color.copy(alpha = fillAlpha))
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(width = strokeWidth),
                )
                // Polygon labels are anchored at the first vertex, since no center exists for
                // them.
                drawTextLabel(
                    text = "#${radarFence.config.id}",
                    topLeft = mapping.toCanvas(radarFence.vertices.first()) + Offset(6f, -6f),
                    color = color,
                )
            }
        }

        // A line needs at least two points; a single fix shows only as a dot below.
        if (snapshot.track.size >= 2) {
            val path = Path()
            snapshot.track.forEachIndexed { index, point ->
                val offset = mapping.toCanvas(point)
                if (index == 0) {
                    path.moveTo(offset.x, offset.y)
                } else {
                    path.lineTo(offset.x, offset.y)
                }
            }
            drawPath(
                path = path,
                color = LightPrimary.copy(alpha = 0.72f),
                style = Stroke(width = 3f, cap = StrokeCap.Round),
            )
        }

        // Dots are drawn for every track point, including the single-point case the line skips.
        snapshot.track.forEach { point ->
            drawCircle(
                color = LightPrimary.copy(alpha = 0.38f),
                radius = 3f,
                center = mapping.toCanvas(point),
            )
        }

        // Current fix: a translucent 16 px halo, a 6 px red dot and a 2.4 px white core, drawn
        // largest first so all three stay visible.
        snapshot.current?.let { current ->
            val currentOffset = mapping.toCanvas(current)
            drawCircle(
                color = Color(0xFFFF3B30).copy(alpha = 0.16f),
                radius = 16f,
                center = currentOffset,
            )
            drawCircle(
                color = Color(0xFFFF3B30),
                radius = 6f,
                center = currentOffset,
            )
            drawCircle(
                color = Color.White,
                radius = 2.4f,
                center = currentOffset,
            )
        }

        // Drawn last so the scale bar is never covered by fences or the track.
        drawScale(mapping)
    }
}

/**
 * Turns the snapshot into three lines of text: coordinates, the selected fence's state and the
 * time of the latest fix.
 */
@Composable
private fun RadarStatus(
    snapshot: Snapshot,
    selectedFence: RadarFence?,
) {
    // Locale.US keeps a dot as the decimal separator whatever the device locale is; six decimals
    // give roughly decimetre precision.
    val coordText = snapshot.currentGeo?.let { geo ->
        "%.6f°, %.6f°".format(Locale.US, geo.latitude, geo.longitude)
    } ?: "等待定位"
    // Order matters: without a current fix the fence line reads "waiting" even if fences exist,
    // because inside/outside needs a position.
    val fenceText = when {
        snapshot.current == null -> "等待定位后计算"
        selectedFence == null -> "暂无围栏"
        else -> {
            // boundaryDistanceM is rounded to whole meters, e.g. 12.6 is shown as 13 m.
            val state = if (selectedFence.isInside) "内部" else "外部"
            "#${selectedFence.config.id} · App 辅助$state · 距边界约 ${selectedFence.boundaryDistanceM.roundToInt()} m"
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前坐标", color = LightTextMuted, fontSize = 10.sp)
            Spacer(Modifier.width(8.dp))
            Text(
                coordText,
                color = LightText,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.weight(1f))
        }
        Text(
            fenceText,
            color = LightText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Shows dashes until the snapshot carries a fix time.
        val updateText = snapshot.lastLocationTime?.let {
            shortTime.format(Date(it))
        } ?: "--:--:--"
        Text(
            "最后更新：$updateText",
            color = LightTextMuted,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Pill button; the 999 dp corner radius is larger than any height it gets, so the ends are fully
 * round.
 */
@Composable
private fun SmallRadarButton(
    text: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .background(LightPrimary.copy(alpha = 0.11f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = LightPrimary, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Non-clickable pill that shows the follow mode, tinted with a 12% background of the same color as
 * its text.
 */
@Composable
private fun RadarChip(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Background grid lines are spaced in pixels, not meters, so they stay fixed on screen while zoom
 * and pan move everything else.
 */
private fun DrawScope.drawGrid(mapping: RadarMapping) {
    val gridColor = LightStroke.copy(alpha = 0.45f)
    val gridStep = 50f
    var x = 0f
    // Inclusive bound: a 360 px wide canvas gets vertical lines at x = 0, 50, ... 350, eight in
    // all.
    while (x <= size.width) {
        drawLine(
            color = gridColor,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1f,
        )
        x += gridStep
    }
    var y = 0f
    while (y <= size.height) {
        drawLine(
            color = gridColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
        y += gridStep
    }

    // The bolder axes pass through meter point (0, 0) and do follow zoom and pan; drawLine does
    // not clip, so they simply fall off-canvas when the origin is out of view.
    val origin = mapping.toCanvas(PointM(0.0, 0.0))
    drawLine(
        color = LightStroke,
        start = Offset(0f, origin.y),
        end = Offset(size.width, origin.y),
        strokeWidth = 1.4f,
    )
    drawLine(
        color = LightStroke,
        start = Offset(origin.x, 0f),
        end = Offset(origin.x, size.height),
        strokeWidth = 1.4f,
    )
}

/**
 * Picks a round distance for the scale bar that fits in about a third of the canvas width and
 * draws it bottom-left with end ticks and a label.
 */
private fun DrawScope.drawScale(mapping: RadarMapping) {
    val choices = listOf(50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0)
    // Takes the largest choice whose pixel length is at most 32% of the width; e.g. at 0.5 px per
    // meter on a 1000 px canvas the limit is 320 px, so 500 m (250 px) wins over 1000 m (500 px);
    // if even 50 m is too long, 50 m is used anyway.
    val meters = choices.lastOrNull { mapping.metersToPx(it) <= size.width * 0.32f } ?: 50.0
    // Keeps the bar at least 30 px long, so when zoomed far out the bar no longer matches its
    // label.
    val width = mapping.metersToPx(meters).coerceAtLeast(30f)
    // The bar starts 16 px from the left edge and 22 px above the bottom.
    val start = Offset(16f, size.height - 22f)
    val end = start + Offset(width, 0f)
    drawLine(
        color = LightTextMuted,
        start = start,
        end = end,
        strokeWidth = 3f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = LightTextMuted,
        start = start + Offset(0f, -5f),
        end = start + Offset(0f, 5f),
        strokeWidth = 2f,
    )
    drawLine(
        color = LightTextMuted,
        start = end + Offset(0f, -5f),
        end = end + Offset(0f, 5f),
        strokeWidth = 2f,
    )
    // Whole kilometres from 1000 m up, e.g. 2000 is shown as "2 km"; values below that stay in
    // meters.
    val label = if (meters >= 1000.0) {
        "${(meters / 1000.0).roundToInt()} km"
    } else {
        "${meters.roundToInt()} m"
    }
    drawTextLabel(label, start + Offset(0f, -8f), LightTextMuted)
}

/**
 * Compose's DrawScope has no plain text call here, so text goes through the platform canvas with a
 * Paint built on each call.
 */
private fun DrawScope.drawTextLabel(text: String, topLeft: Offset, color: Color) {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = android.graphics.Paint().apply {
        isAntiAlias = true
        textSize = 24f
        // Compose color channels are floats from 0 to 1, while the platform color needs 0 to 255
        // integers, e.g. alpha 0.5 becomes 128.
        this.color = android.graphics.Color.argb(
            (color.alpha * 255).roundToInt(),
            (color.red * 255).roundToInt(),
            (color.green * 255).roundToInt(),
            (color.blue * 255).roundToInt(),
        )
        typeface = android.graphics.Typeface.create(
            android.graphics.Typeface.MONOSPACE,
            android.graphics.Typeface.BOLD,
        )
    }
    // android.graphics.Canvas.drawText treats y as the baseline, so the text rises above topLeft
    // rather than hanging below it.
    canvas.drawText(text, topLeft.x, topLeft.y, paint)
}

/** Canvas meters back to latitude and longitude; the newest fix is the projection origin. */
private fun Snapshot.toGeo(point: PointM): GeoPoint? =
    currentGeo?.let { SeaTestRadarCalculator.unproject(point, it) }

/**
 * Hit-tests a tap in canvas pixels against fences using the same mapping the canvas draws with,
 * returning the closest fence only when it is within 96 px.
 */
private fun findTappedFence(
    tap: Offset,
    snapshot: Snapshot,
    canvasSize: Size,
    autoFollow: Boolean,
    userScale: Float,
    userPan: Offset,
): RadarFence? {
    val mapping = RadarMapping(
        viewport = snapshot.viewport,
        size = canvasSize,
        scale = if (autoFollow) 1f else userScale,
        pan = if (autoFollow) Offset.Zero else userPan,
    )
    // Ranks fences by pixel distance from the tap to their nearest anchor: the center for circles,
    // every vertex for polygons, and a fence with no anchors ranks last with Double.MAX_VALUE; an
    // empty fence list returns null.
    val nearest = snapshot.fences.minByOrNull { fence ->
        val anchors = fence.center?.let { listOf(it) } ?: fence.vertices.takeIf { it.isNotEmpty() } ?: emptyList()
        anchors.minOfOrNull { anchor ->
            val offset = mapping.toCanvas(anchor)
            hypot((tap.x - offset.x).toDouble(), (tap.y - offset.y).toDouble())
        } ?: Double.MAX_VALUE
    } ?: return null
    // The hit test below measures to the center, or to the vertex that won the ranking.
    val anchor = nearest.center ?: nearest.vertices.minByOrNull { vertex ->
        val offset = mapping.toCanvas(vertex)
        // For polygons the distance is to the closest vertex, not to an edge, so a tap deep inside
        // a large polygon, far from its corners, is not a hit and goes on to open the creation
        // dialog.
        hypot((tap.x - offset.x).toDouble(), (tap.y - offset.y).toDouble())
    } ?: return null
    val anchorOffset = mapping.toCanvas(anchor)
    val distance = hypot(
        (tap.x - anchorOffset.x).toDouble(),
        (tap.y - anchorOffset.y).toDouble(),
    )
    // A 96 px radius: a tap 60 px right and 80 px below a circle's center is 100 px away and
    // misses, while 50 px by 50 px (about 71 px) hits.
    return nearest.takeIf { distance < 96.0 }
}

/**
 * Collects a shape and a size in meters for the tapped point and builds a FenceConfig, either a
 * circle centered on the point or a square polygon.
 */
@Composable
private fun AddFenceDialog(
    geo: GeoPoint,
    existingIds: List<Long>,
    onConfirm: (FenceConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    var shapeIndex by remember { mutableStateOf(0) } // 0=圆形 1=正方形
    // Starts at 500, so confirming without editing gives a 500 m radius or side.
    var sizeText by remember { mutableStateOf("500") }
    val cardBg = Color(0xFFF7FAFD)
    val titleColor = LightText
    val bodyColor = Color(0xFF3A4A5C)
    val mutedColor = Color(0xFF6B7C8F)

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = cardBg,
            ),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "设置新围栏",
                    color = titleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "坐标：${String.format("%.6f°, %.6f°", geo.latitude, geo.longitude)}",
                    color = mutedColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("类型", color = bodyColor, fontSize = 12.sp)
                    Spacer(Modifier.width(12.dp))
                    listOf("圆形", "正方形").forEachIndexed { i, label ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = shapeIndex == i,
                                onClick = { shapeIndex = i },
                            )
                            Text(label, fontSize = 12.sp)
                        }
                        if (i == 0) Spacer(Modifier.width(16.dp))
                    }
                }
                OutlinedTextField(
                    value = sizeText,
                    onValueChange = { sizeText = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text(if (shapeIndex == 0) "半径（米）" else "边长（米）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 6.dp)
                            .clickable { onDismiss() }
                            .background(Color(0xFFE8F4F8), RoundedCornerShape(12.dp))
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("取消", color = mutedColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 6.dp)
                            .clickable {
                                // Unparseable or non-positive sizes leave the dialog open without
                                // any feedback.
                                val size = sizeText.toDoubleOrNull() ?: return@clickable
                                if (size <= 0) return@clickable
                                // The id is computed when confirm is pressed, from the ids that
                                // existed when the dialog was opened.
                                val id = nextFenceId(existingIds)
                                val config: FenceConfig = if (shapeIndex == 0) {
                                    // For a circle the entered size is the radius, with the tapped
                                    // point as its center.
                                    FenceConfig.createCircle(id, geo.latitude, geo.longitude, size)
                                } else {
                                    // For a square the entered size is the side length, and the
                                    // tapped point becomes a corner, not the center.
                                    FenceConfig.createPolygon(id, squareVertices(geo, size))
                                }
                                // onConfirm already clears the pending point, so the onDismiss
                                // call that follows sets it to null a second time with no further
                                // effect.
                                onConfirm(config)
                                onDismiss()
                            }
                            .background(Color(0xFF1781A5), RoundedCornerShape(12.dp))
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("确认创建", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * Returns the lowest free id from 20 upward, e.g. existing [20, 21, 23] gives 22 and an empty list
 * gives 20.
 */
private fun nextFenceId(existing: List<Long>): Long {
    var id = 20L
    while (id in existing) id++
    return id
}

/**
 * Builds a square from the origin corner, going east and north, as (latitude, longitude) pairs in
 * the order SW, SE, NE, NW.
 */
private fun squareVertices(origin: GeoPoint, sideMeters: Double): List<Pair<Double, Double>> {
    val latRad = origin.latitude * PI / 180.0
    // About 111,320 m per degree of latitude, so a 500 m side adds roughly 0.00449 degrees of
    // latitude.
    val dLat = sideMeters / 111_320.0
    // A degree of longitude shrinks with cos(latitude); at 30° a 500 m side adds about 0.00519
    // degrees, and the 0.01 floor keeps the divisor above zero near the poles.
    val dLng = sideMeters / (111_320.0 * cos(latRad).coerceAtLeast(0.01))
    return listOf(
        origin.latitude to origin.longitude,
        origin.latitude to origin.longitude + dLng,
        origin.latitude + dLat to origin.longitude + dLng,
        origin.latitude + dLat to origin.longitude,
    )
}
