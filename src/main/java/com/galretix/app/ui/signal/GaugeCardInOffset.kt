/*
 * Gives an entering gauge value's start offset: half its height, downward.
 */
package com.galretix.app.ui.signal

object GaugeCardInOffset : (Int) -> Int {
    override fun invoke(height: Int): Int = height / 2
}
