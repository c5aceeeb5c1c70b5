/*
 * Turns multi-touch transform gestures into radar view state by writing to scale, pan and
 * follow-mode holders that the caller owns and passes in.
 */
package com.galretix.app.ui.location

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 双指捏合缩放 + 平移；进入手动视角后 [autoFollow] 置 false。
 */
internal suspend fun PointerInputScope.detectSeaTestRadarGestures(
  autoFollow: MutableState<Boolean>,
  userScale: MutableFloatState,
  userPan: MutableState<Offset>,
) {
  // Each event's zoom multiplies the stored scale, so a zoom of 1.1 on a scale of 2.0 gives 2.2.
  // The pan delta adds to the stored offset, and the centroid and rotation arguments are ignored.
  detectTransformGestures(
    onGesture = { _, pan, zoom, _ ->
      autoFollow.value = false
      userScale.floatValue = userScale.floatValue * zoom
      userPan.value = userPan.value + pan
    },
  )
}
