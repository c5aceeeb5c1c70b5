/*
 * Wraps the BDPWI protocol parser for the UI: raw lines and resets go straight to it, its signal
 * state is exposed as a flow, and a loop asks it to check for signal timeout every second while
 * the view model lives.
 */
package com.galretix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galretix.app.data.protocol.BdpwiProtocolParser
import com.galretix.app.data.protocol.SignalState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 信号检测ViewModel
 * 封装信号检测逻辑
 */
@HiltViewModel
class SignalDetectionViewModel @Inject constructor(
    private val parser: BdpwiProtocolParser
) : ViewModel() {

    /**
     * The parser's own flow, so every state change originates in the parser.
     */
    val signalState: StateFlow<SignalState> = parser.signalState

    private var timeoutJob: Job? = null

    init {
        startTimeoutChecker()
    }

    private fun startTimeoutChecker() {
        // Cancelling any earlier job first keeps at most one checker loop running.
        timeoutJob?.cancel()
        // 每 1 秒检查信号超时
        timeoutJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first timeout check happens one second after
                // creation.
                delay(1000)
                parser.checkTimeout()
            }
        }
    }

    fun onRawDataReceived(rawLine: String) {
        parser.onRawDataReceived(rawLine)
    }

    fun reset() {
        parser.reset()
    }

    override fun onCleared() {
        super.onCleared()
        timeoutJob?.cancel()
    }
}
