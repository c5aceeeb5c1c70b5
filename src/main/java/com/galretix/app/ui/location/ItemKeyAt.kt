/*
 * Adapts a per-item key function to a lookup by index, for example key(items[2]) for index 2.
 */
package com.galretix.app.ui.location

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
