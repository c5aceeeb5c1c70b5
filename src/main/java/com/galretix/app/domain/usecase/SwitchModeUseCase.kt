/*
 * Switches the app mode through the repository and returns its ChatMessage; unlike the card-ID
 * setters, this call does not suspend.
 */
package com.galretix.app.domain.usecase

import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.domain.model.AppMode
import com.galretix.app.domain.model.ChatMessage

import javax.inject.Inject

/**
 * 模式切换用例
 */
class SwitchModeUseCase @Inject constructor(
    private val repository: BeidouRepository
) {
    operator fun invoke(mode: AppMode): ChatMessage = repository.switchMode(mode)
}
