/*
 * Wraps onClick in a new lambda that forwards each call unchanged.
 */
package com.galretix.app.ui.fence

internal fun FenceCardOnClick(onClick: () -> Unit): () -> Unit = {
    onClick()
}
