/*
 * Adapts the fence protocol's parser into a plain function from text to a fence config, or null.
 */
package com.galretix.app.viewmodel

import com.galretix.app.data.protocol.FenceProtocol
import com.galretix.app.domain.model.FenceConfig

internal class FenceConfigParser(
    private val protocol: FenceProtocol,
) : (String) -> FenceConfig? {
    override fun invoke(text: String): FenceConfig? = protocol.parseFenceConfig(text)
}
