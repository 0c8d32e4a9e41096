package com.syvonix.chat.model

data class ChatMessage(val senderId: String, val receiverId: String, val text: String, val isSelfMessage: Boolean = false)

data class ChatUserDetails(val name: String = "", val photoUrl: String = "", val titleAndCompany: String = "")
