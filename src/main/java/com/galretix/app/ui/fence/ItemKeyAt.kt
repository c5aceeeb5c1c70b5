/*
 * Turns a per-fence key function into an index-based one; out-of-range indices throw.
 */
package com.galretix.app.ui.fence

import com.galretix.app.domain.model.FenceConfig

private class ItemKeyAt(
    private val key: (FenceConfig) -> Any?,
    private val items: List<FenceConfig>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
