/*
 * Gives a leaving gauge value's end offset: half its height, upward.
 */
package com.galretix.app.ui.signal

object GaugeCardOutOffset : (Int) -> Int {
    override fun invoke(height: Int): Int = -height / 2
}
