package com.syvonix.chat.uicomponents.views.chat

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.CalendarContract
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvonix.chat.viewmodel.ChatViewModel
import java.net.URL
import kotlinx.coroutines.*

@Composable
fun ChatToolBar(
    activity: Activity?, receiverId: String, name: String, photoUrl: String, titleAndCompany: String,
    unreadCount: Int, mainColor: Color, isTyping: Boolean, meetingsEnabled: Boolean, hasPreviousScreen: Boolean?
) {
    val photo = produceState<ImageBitmap?>(null, photoUrl) {
        value = withContext(Dispatchers.IO) {
            runCatching { URL(photoUrl).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
        }
    }
    Row(Modifier.background(mainColor).padding(8.dp)) {
        if (hasPreviousScreen == true) {
            TextButton({ activity?.finish() }) { Text("Back", color = Color.White) }
        }
        Box(Modifier.size(40.dp).background(Color.LightGray, CircleShape)) {
            photo.value?.let { Image(it, name) }
        }
        Column(Modifier.weight(1f)) {
            Text(name, color = Color.White)
            Text(if (isTyping) "typing…" else titleAndCompany, color = Color.LightGray)
        }
        if (unreadCount > 0) Text("$unreadCount", color = Color.White)
        if (meetingsEnabled) {
            TextButton({
                activity?.startActivity(
                    Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE, "Meeting with $name")
                        .putExtra("receiver_id", receiverId)
                )
            }) { Text("Meetings", color = Color.White) }
        }
    }
}

@Composable
fun ChatTextField(
    onChatClick: () -> Unit, isChatReady: Boolean, mainColor: Color, showTypingBubble: Boolean, onFieldClicked: (Boolean) -> Unit
) {
    val chatViewModel: ChatViewModel = viewModel()
    Column {
        if (showTypingBubble) Text("typing…")
        Row {
            TextField(
                chatViewModel.messageText.collectAsState().value,
                { chatViewModel.messageText.value = it },
                Modifier.weight(1f).onFocusChanged { onFieldClicked(it.isFocused) }
            )
            Button(onChatClick, enabled = isChatReady, colors = ButtonDefaults.buttonColors(mainColor, Color.White)) {
                Text("Send")
            }
        }
    }
}

@Composable
fun ChatNewMessagesBubble(onClick: () -> Unit) {
    Button(onClick) { Text("New messages") }
}
