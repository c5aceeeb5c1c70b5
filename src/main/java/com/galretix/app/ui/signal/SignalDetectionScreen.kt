package com.galretix.app.ui.signal

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretix.app.data.protocol.BdpwiProtocolParser
import com.galretix.app.data.protocol.SignalState
import com.galretix.app.ui.components.DarkGlassCard
import com.galretix.app.ui.theme.SignalColors

/**
 * Signal detection: the status label, the CNR gauge, the best beam and the strongest beams, from
 * the `$BDPWI` frames the module reports.
 */
@Composable
fun SignalDetectionScreen(signalState: SignalState, onBack: () -> Unit) {
    val fresh = signalState.lastUpdatedAt != 0L &&
        System.currentTimeMillis() - signalState.lastUpdatedAt < BdpwiProtocolParser.SIGNAL_TIMEOUT_MS
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(SignalColors.BackgroundStart, SignalColors.BackgroundEnd)))
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹ 返回", color = SignalColors.Accent, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onBack).padding(4.dp))
            Spacer(Modifier.weight(1f))
            Text("信号检测", color = SignalColors.PrimaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            if (fresh) PulsingDot(Modifier.size(10.dp)) else Spacer(Modifier.size(10.dp))
        }
        Text(signalState.statusLabel, color = SignalColors.forLevel(signalState.level), fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PolarGauge(signalState, Modifier.fillMaxWidth().height(240.dp))
            if (signalState.beams.isEmpty()) RadarScanOverlay(Modifier.size(200.dp))
        }
        DarkGlassCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("最佳波束", color = SignalColors.SecondaryText, fontSize = 12.sp)
                    AnimatedContent(
                        targetState = signalState.bestBeamNumber ?: 0,
                        transitionSpec = GaugeCardTransition,
                        label = "bestBeam",
                        content = gaugeCardValueText,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("优良波束 ${signalState.excellentBeamCount}", color = SignalColors.SecondaryText, fontSize = 12.sp)
                    Text("最大 CNR ${signalState.maxCnr}", color = SignalColors.PrimaryText, fontSize = 14.sp)
                }
            }
        }
        DarkGlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("波束信号", color = SignalColors.SecondaryText, fontSize = 12.sp)
                if (signalState.topBeams.isEmpty()) Text("等待信号数据", color = SignalColors.MutedText, fontSize = 12.sp)
                signalState.topBeams.forEach { beam ->
                    val color = SignalColors.forLevel(beam.level)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("波束 ${beam.beamNumber}", color = SignalColors.PrimaryText, fontSize = 13.sp, modifier = Modifier.width(64.dp))
                        Box(
                            Modifier.weight(1f).height(8.dp).background(SignalColors.InactiveArc, RoundedCornerShape(4.dp))
                        ) {
                            Box(
                                Modifier.fillMaxWidth(beam.cnr / 60f).height(8.dp).background(color, RoundedCornerShape(4.dp))
                            )
                        }
                        Text(
                            "${beam.cnr} ${SignalColors.qualityText(beam.level)}",
                            color = color, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
        }
    }
}
