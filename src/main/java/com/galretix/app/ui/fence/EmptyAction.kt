package com.galretix.app.ui.fence

// region EmptyAction
private class EmptyAction : Function0<Unit> {
    /**
     * Does nothing; usable wherever a () -> Unit is required.
     */
    override fun invoke() {}
}
