/*
 * Closes the delete prompt without deleting. HistoryDeleteConfirm also resets this same state.
 */
package com.galretix.app.ui.location

import androidx.compose.runtime.MutableState

// 取消删除：清除待删除的日期
private class HistoryDeleteDismiss(
    private val pendingDelete: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = null
    }
}
