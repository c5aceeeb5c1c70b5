package com.galretix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galretix.app.BeiDouApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * The cast throws if the application class is not BeiDouApp.
     */
    internal val app: BeiDouApp = application as BeiDouApp
    internal val repository = app.repository
    internal val conversationRepository = app.conversationRepository
    internal val locationRepository = app.locationRepository
    internal val prefs = app.preferencesManager
    internal val deviceRegistry = app.deviceRegistry
    internal val bdpwiProtocolParser = app.bdpwiProtocolParser
    internal val fenceAlarmParser = app.fenceAlarmParser
    internal val cardInfoParser = app.cardInfoParser
    internal val bdfkiParser = app.bdfkiParser

    /**
     * Internal so the collector classes can update the same state the UI observes.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    private var batteryJob: Job? = null
    private var cycleSendJob: Job? = null
    private var modeRefreshJob: Job? = null
    internal var lastSendSourceTag: String = "ui"


    init {
        observeConnection()
        observeMessages()
        observeLocation()
        observeSignalState()
        // A non-null type shows fkiPending for 5000 ms; the delay suspends this collector, so the
        // next type is handled only afterwards.
        bdfkiParser.pendingType.onEach { fkiType ->
            if (fkiType != null) { _uiState.update { it.copy(fkiPending = true) }; delay(5000); _uiState.update { it.copy(fkiPending = false) } }
        }.launchIn(viewModelScope)
        observeDevices()
        observeCardInfoResult()
        observeAlarms()
        observeRecords()
        observeUndeletedRecords()
        observeDailyStats()
        loadDeviceRegistry()
        loadConversationRecords()
        observeProtocolState()
    }

    /**
     * Cancels the battery, cyclic send and mode refresh jobs when the model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        batteryJob?.cancel()
        cycleSendJob?.cancel()
        modeRefreshJob?.cancel()
    }

}
