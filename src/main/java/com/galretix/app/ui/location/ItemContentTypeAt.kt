/*
 * Adapts a per-item contentType function to a lookup by index over items.
 */
package com.galretix.app.ui.location

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
