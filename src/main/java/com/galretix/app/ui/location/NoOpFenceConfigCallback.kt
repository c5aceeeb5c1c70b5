/*
 * Fence config callback that accepts any configuration and does nothing.
 */
package com.galretix.app.ui.location

import com.galretix.app.domain.model.FenceConfig

internal object NoOpFenceConfigCallback : (FenceConfig) -> Unit {
    override fun invoke(it: FenceConfig) = Unit
}
