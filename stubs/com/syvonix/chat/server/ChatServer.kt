// Stand-in for the chat server, which can't be had here: it keeps its state in memory.
package com.syvonix.chat.server

import com.syvonix.chat.model.ChatMessage
import com.syvonix.chat.model.ChatUserDetails
import kotlinx.coroutines.flow.MutableStateFlow

object ChatServer {
    val profiles = MutableStateFlow(mapOf<String, ChatUserDetails>())
    val messages = MutableStateFlow(listOf<ChatMessage>())
    val typingUsers = MutableStateFlow(setOf<String>())
    val bannedUsers = MutableStateFlow(setOf<String>())
}
