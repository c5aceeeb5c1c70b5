/*
 * Holds the own and target card identifiers, each defaulting when not supplied.
 */
package com.galretix.app.domain.model

data class CardConfig(
    val selfCardId: String = "0000001",
    val targetCardId: String = "0000002"
)
