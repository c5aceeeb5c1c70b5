/*
 * Renders one lazy-list row as a SwipeToDeleteCard for the fence at index. A tap writes the fence
 * and its bounds into the two shared states, and a delete goes straight to the caller's callback.
 */
package com.galretix.app.ui.fence

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.galretix.app.domain.model.FenceConfig

private class FenceItemContent(
    private val items: List<FenceConfig>,
    private val onDeleteFence: (FenceConfig) -> Unit,
    private val selectedFence: MutableState<FenceConfig?>,
    private val originBounds: MutableState<Rect>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val fence = items[index]
        // remember keeps the same click lambda for this row across recompositions.
        val onClick = remember {
            { f: FenceConfig, bounds: Rect ->
                selectedFence.value = f
                originBounds.value = bounds
            }
        }
        // animateItemPlacement is a LazyItemScope extension, so it is called inside with(scope).
        SwipeToDeleteCard(
            fence = fence,
            onClick = onClick,
            onDelete = onDeleteFence,
            modifier = with(scope) { Modifier.animateItemPlacement() }
        )
    }
}
