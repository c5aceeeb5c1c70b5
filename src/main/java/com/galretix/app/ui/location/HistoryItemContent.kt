/*
 * Renders one history row. It casts the item at index to DailyStat and shows it as a
 * SwipeableDayCard. A tap opens that day, and revealing delete marks the day as pending deletion.
 */
package com.galretix.app.ui.location

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galretix.app.domain.model.DailyStat

private class HistoryItemContent(
    private val items: List<Any?>,
    private val onOpenDay: (String) -> Unit,
    private val pendingDelete: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at index is not a DailyStat.
        val day = items[index] as DailyStat
        SwipeableDayCard(
            stat = day,
            onClick = { onOpenDay(day.dateLabel) },
            onRevealDelete = { pendingDelete.value = day.dateLabel },
        )
    }
}
