package com.syvonix.chat.viewmodel

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.*
import com.syvonix.chat.model.*
import com.syvonix.chat.server.ChatServer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.*

class ChatViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val userId: String = savedStateHandle["user_id"] ?: ""
    val receiverId: String = savedStateHandle["receiver_id"] ?: ""
    val mainColor = Color(savedStateHandle["main_color"] ?: 0xFF1565C0.toInt())
    val contactEmail: String = savedStateHandle["contact_email"] ?: ""
    val messageText = MutableStateFlow("")
    val messagesState = MutableStateFlow(listOf<ChatMessage>())
    val newMessageStatus = MutableStateFlow<ChatMessage?>(null)
    val unreadCountState = MutableStateFlow(0)
    val typingState = MutableStateFlow(false)
    val loadingStatus = MutableStateFlow(false)
    val chatReadyStatus = MutableStateFlow(false)
    val chatUserDetails = MutableStateFlow(ChatUserDetails())
    val userBannedState = MutableStateFlow(false)
    private var connection: Job? = null

    fun connect() {
        loadingStatus.value = true
        connection = ChatServer.run { combine(profiles, typingUsers, bannedUsers, messages) { profiles, typing, banned, all ->
            chatUserDetails.value = profiles[receiverId] ?: ChatUserDetails()
            typingState.value = receiverId in typing
            userBannedState.value = userId in banned
            val history = all.filter { setOf(it.senderId, it.receiverId) == setOf(userId, receiverId) }
                .map { it.copy(isSelfMessage = it.senderId == userId) }
            if (chatReadyStatus.value) history.drop(messagesState.value.size).forEach {
                if (!it.isSelfMessage) unreadCountState.value++
                newMessageStatus.value = it
            }
            messagesState.value = history.reversed()
            loadingStatus.value = false
            chatReadyStatus.value = true
        } }.launchIn(viewModelScope)
    }

    fun disconnect() {
        connection?.cancel()
        connection = null
        chatReadyStatus.value = false
        setTyping(false)
    }

    fun sendMessage() {
        val text = messageText.value.trim()
        if (text.isEmpty()) return
        ChatServer.messages.update { it + ChatMessage(userId, receiverId, text) }
        messageText.value = ""
    }

    fun setTyping(isTyping: Boolean) = ChatServer.typingUsers.update { if (isTyping) it + userId else it - userId }

    fun markAsRead() = unreadCountState.update { 0 }
}
