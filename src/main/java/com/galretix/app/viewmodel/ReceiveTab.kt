/*
 * Lists the three receive views; isRaw is true only for RAW.
 */
package com.galretix.app.viewmodel

enum class ReceiveTab {
    CONVERSATION,
    PARSED,
    RAW;

    val isRaw: Boolean
        get() = this == RAW
}
