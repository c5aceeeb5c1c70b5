/*
 * Two operating modes, each pairing a CRLF-terminated command string with a display label.
 */
package com.galretix.app.domain.model

enum class AppMode(val command: String, val label: String) {
    RD("rd mode\r\n", "RD 北斗"),
    RN("rn mode\r\n", "RN 定位")
}
