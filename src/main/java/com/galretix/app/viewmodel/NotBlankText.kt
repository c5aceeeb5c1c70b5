/*
 * Predicate accepting only strings with at least one non-whitespace character.
 */
package com.galretix.app.viewmodel

internal object NotBlankText : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
