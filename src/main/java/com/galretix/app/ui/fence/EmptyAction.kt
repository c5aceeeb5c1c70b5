/*
 * A zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.galretix.app.ui.fence

private class EmptyAction : () -> Unit {
    override fun invoke() {}
}
