/*
 * A function object that returns a fence's id as Any?.
 */
package com.galretix.app.ui.fence

import com.galretix.app.domain.model.FenceConfig

private class FenceIdOf : (FenceConfig) -> Any? {
    override fun invoke(fence: FenceConfig): Any? = fence.id
}
