/*
 * The default content type gives every item the same null type.
 */
package com.galretix.app.ui.location

private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
