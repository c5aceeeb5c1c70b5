/*
 * Passes only the device's address to the repository's connect call, and this use case returns
 * nothing.
 */
package com.galretix.app.domain.usecase

import com.galretix.app.data.repository.BeidouRepository
import com.galretix.app.domain.model.BtDevice

import javax.inject.Inject

/**
 * 连接蓝牙设备用例
 */
class ConnectDeviceUseCase @Inject constructor(
    private val repository: BeidouRepository
) {
    operator fun invoke(device: BtDevice) {
        repository.connect(device.address)
    }
}
