package com.galretix.app.ui.fence

import com.galretix.app.domain.model.FenceConfig

// region ItemKeyAt
private class ItemKeyAt(
    private val key: Function1<FenceConfig, Any?>,
    private val items: List<FenceConfig>
) : Function1<Int, Any?> {
    /**
     * Looks up the item by index; throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
