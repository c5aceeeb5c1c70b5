/*
 * Click handler that switches the location screen to the history view.
 */
package com.galretix.app.ui.location

import androidx.compose.runtime.MutableState

internal class SetHistoryViewAction(
    private val viewState: MutableState<LocationView>,
) : () -> Unit {
    override fun invoke() { viewState.value = LocationView.History }
}
