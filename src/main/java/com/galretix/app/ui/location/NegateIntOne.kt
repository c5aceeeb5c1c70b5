/*
 * Function object returning its negated argument, so 5 gives -5.
 */
package com.galretix.app.ui.location

internal object NegateIntOne : (Int) -> Int {
    override fun invoke(it: Int): Int = -it
}
