package com.galretix.app.ui.fence

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.domain.model.FenceConfig
import com.galretix.app.ui.components.ActionChip
import com.galretix.app.ui.components.GlassCard
import com.galretix.app.ui.theme.LightBg
import com.galretix.app.ui.theme.LightBgTop
import com.galretix.app.ui.theme.LightCardBg
import com.galretix.app.ui.theme.LightDanger
import com.galretix.app.ui.theme.LightPrimary
import com.galretix.app.ui.theme.LightText
import com.galretix.app.ui.theme.LightTextMuted
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The fence list: each card swipes left to reveal delete, a tap opens a detail popup that grows
 * from the tapped card, with send-to-device and edit.
 */
@Composable
fun FenceScreen(
    fenceConfigs: List<FenceConfig>,
    onDelete: (Long) -> Unit,
    onListFences: () -> Unit,
    onSendFence: (FenceConfig) -> Unit,
    onEditFence: (FenceConfig) -> Unit,
    onResetFence: () -> Unit,
) {
    var selectedFence by remember { mutableStateOf<FenceConfig?>(null) }
    var originBounds by remember { mutableStateOf(Rect.Zero) }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(LightBgTop, LightBg)))) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("电子围栏", color = LightText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                ActionChip("查询设备", LightPrimary, onListFences)
                ActionChip("恢复默认", LightPrimary, onResetFence)
            }
            if (fenceConfigs.isEmpty()) Text("暂无围栏", color = LightTextMuted, fontSize = 13.sp)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(fenceConfigs, key = { it.id }) { fence ->
                    SwipeToDeleteCard(
                        fence = fence,
                        onClick = { f, bounds -> selectedFence = f; originBounds = bounds },
                        onDelete = { onDelete(it.id) },
                        modifier = Modifier.animateItem(),
                    )
                }
            }
        }
        selectedFence?.let { fence ->
            FenceDetailPopup(fence, originBounds, onSendFence, onEditFence, onDismiss = { selectedFence = null })
        }
    }
}

@Composable
private fun FenceDetailPopup(
    fence: FenceConfig,
    originBounds: Rect,
    onSendFence: (FenceConfig) -> Unit,
    onEditFence: (FenceConfig) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val progress = remember(fence) { Animatable(0f) }
    var popupCenter by remember { mutableStateOf(Offset.Zero) }
    var radiusText by remember(fence) { mutableStateOf(fence.radiusM?.toInt()?.toString().orEmpty()) }
    LaunchedEffect(fence) { progress.animateTo(1f, tween(220)) }
    val dismiss: () -> Unit = { scope.launch { progress.awaitSafeDismissPopup(onDismiss) } }
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f * progress.value))
            .clickable(onClick = dismiss),
        contentAlignment = Alignment.Center,
    ) {
        GlassCard(
            containerColor = LightCardBg,
            modifier = Modifier
                .padding(24.dp)
                .onGloballyPositioned { popupCenter = it.boundsInRoot().center }
                .graphicsLayer {
                    // Grows out of the tapped card: starts at its centre, small, and moves to the middle.
                    val p = progress.value
                    val from = if (originBounds == Rect.Zero) popupCenter else originBounds.center
                    translationX = (from.x - popupCenter.x) * (1 - p)
                    translationY = (from.y - popupCenter.y) * (1 - p)
                    scaleX = 0.3f + 0.7f * p
                    scaleY = 0.3f + 0.7f * p
                    alpha = p
                }
                // Taps on the popup itself stay here instead of reaching the scrim behind it.
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(fence.displayTitle(), color = LightText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(fence.displayDetail(), color = LightTextMuted, fontSize = 12.sp)
                if (fence.type == FenceConfig.FenceType.CIRCLE) {
                    OutlinedTextField(
                        value = radiusText,
                        onValueChange = { radiusText = it.filter(Char::isDigit) },
                        label = { Text("半径（米）") },
                        singleLine = true,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionChip("下发到设备", LightPrimary) { onSendFence(fence) }
                    ActionChip("保存修改", LightPrimary) {
                        val radius = radiusText.toDoubleOrNull()?.takeIf { it > 0 }
                        onEditFence(if (radius != null) fence.copy(radiusM = radius) else fence)
                        dismiss()
                    }
                    ActionChip("关闭", LightTextMuted, dismiss)
                }
            }
        }
    }
}

/**
 * One fence card. Swiping left reveals the delete action behind it; deleting plays the destroy
 * animation before [onDelete] runs. A tap passes the card's bounds in the root.
 */
@Composable
fun SwipeToDeleteCard(
    fence: FenceConfig,
    onClick: (FenceConfig, Rect) -> Unit,
    onDelete: (FenceConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val anchorRevealed = with(LocalDensity.current) { -88.dp.toPx() }
    val anchorCollapsed = 0f
    val offsetX = remember { Animatable(0f) }
    val isRevealed = remember { mutableStateOf(false) }
    val isDestroying = remember { mutableStateOf(false) }
    val destroyScale = remember { Animatable(1f) }
    val destroyRotation = remember { Animatable(0f) }
    val destroyAlpha = remember { Animatable(1f) }
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Box(
        modifier.fillMaxWidth().graphicsLayer {
            scaleX = destroyScale.value
            scaleY = destroyScale.value
            rotationZ = destroyRotation.value
            alpha = destroyAlpha.value
        }
    ) {
        Box(
            Modifier.matchParentSize().background(LightDanger.copy(alpha = 0.14f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                "删除",
                color = LightDanger,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clickable(enabled = isRevealed.value && !isDestroying.value) {
                        scope.launch {
                            runFenceDestroy({ onDelete(fence) }, isDestroying, destroyScale, destroyRotation, destroyAlpha)
                        }
                    }
                    .padding(horizontal = 26.dp, vertical = 14.dp),
            )
        }
        GlassCard(
            containerColor = LightCardBg,
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .onGloballyPositioned { bounds = it.boundsInRoot() }
                .pointerInput(fence.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = DragEndAction(offsetX, anchorRevealed, anchorCollapsed, scope, isRevealed),
                        onHorizontalDrag = DragHandler(offsetX, anchorRevealed, anchorCollapsed, scope),
                    )
                }
                .clickable(
                    onClick = FenceCardOnClick {
                        if (isRevealed.value) scope.launch { animateCollapse(offsetX, anchorCollapsed, isRevealed) }
                        else onClick(fence, bounds)
                    }
                ),
        ) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(fence.displayTitle(), color = LightText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(fence.displayDetail().lines().drop(1).first(), color = LightTextMuted, fontSize = 11.sp)
            }
        }
    }
}

/** Plays the dismiss animation to 0, then dismisses, even when the animation is interrupted. */
internal suspend fun safeDismiss(anim: Animatable<Float, AnimationVector1D>, onDismiss: () -> Unit) {
    try {
        anim.animateTo(0f, tween(150))
    } catch (_: Exception) {
        // Interrupted: dismiss all the same.
    }
    onDismiss()
}

/** The destroy phase (tilt, shrink, half fade over 200 ms), then the exit phase (150 ms) that takes the card away. */
internal suspend fun runDestroyAnimations(
    destroyScale: Animatable<Float, AnimationVector1D>,
    destroyRotation: Animatable<Float, AnimationVector1D>,
    destroyAlpha: Animatable<Float, AnimationVector1D>,
) {
    coroutineScope { launchDestroyAnimations(destroyScale, destroyRotation, destroyAlpha) }
    coroutineScope {
        launch { destroyScale.animateExitScale() }
        launch { destroyRotation.animateExitRotation() }
        launch { animateExitAlpha(destroyAlpha) }
    }
}
