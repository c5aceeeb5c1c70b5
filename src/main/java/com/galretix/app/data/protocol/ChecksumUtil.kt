/*
 * XORs all character codes into uppercase hex, padded to two digits.
 */
package com.galretix.app.data.protocol

fun String.xorChecksum(): String {
    var xor = 0
    for (char in this) {
        xor = xor xor char.code
    }
    return "%02X".format(xor)
}
