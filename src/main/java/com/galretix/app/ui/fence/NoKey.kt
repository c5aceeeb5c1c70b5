/*
 * A key function that ignores its argument and always returns null.
 */
package com.galretix.app.ui.fence

private class NoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
