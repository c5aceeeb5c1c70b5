/*
 * Confirms a pending deletion by passing the date to onDeleteDate and then clearing pendingDelete.
 */
package com.galretix.app.ui.location

import androidx.compose.runtime.MutableState

private class HistoryDeleteConfirm(
    private val onDeleteDate: (String) -> Unit,
    private val date: String,
    private val pendingDelete: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onDeleteDate(date)
        // This runs after the callback, so pendingDelete still holds the date while onDeleteDate
        // runs.
        pendingDelete.value = null
    }
}
