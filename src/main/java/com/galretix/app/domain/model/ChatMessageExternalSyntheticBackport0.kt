/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.galretix.app.domain.model

class ChatMessageExternalSyntheticBackport0
