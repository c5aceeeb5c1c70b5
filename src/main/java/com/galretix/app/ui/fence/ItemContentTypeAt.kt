package com.galretix.app.ui.fence

import com.galretix.app.domain.model.FenceConfig

// region ItemContentTypeAt
private class ItemContentTypeAt(
    private val contentType: Function1<FenceConfig, Any?>,
    private val items: List<FenceConfig>
) : Function1<Int, Any?> {
    /**
     * Looks up the item by index; throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
