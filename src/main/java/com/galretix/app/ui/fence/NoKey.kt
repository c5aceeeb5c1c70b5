package com.galretix.app.ui.fence

// region NoKey
private class NoKey : Function1<Any?, Nothing?> {
    /**
     * Always yields null, whatever the item, so no explicit key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
