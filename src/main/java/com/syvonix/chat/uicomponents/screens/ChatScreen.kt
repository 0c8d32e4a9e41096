/*
 * Renders a chat channel in Jetpack Compose: a toolbar, a reversed message list with a
 * new-messages bubble, and either a text field or a banned notice. ChatChannelScreen collects the
 * ChatViewModel's flows as state, ties connect and disconnect to the lifecycle through
 * chatLifecycleObserver, and pads the column by the keyboard height from keyboardAsState. Index 0
 * of the message list is drawn at the bottom, so scrolling to position 0 shows the bottom. When a
 * new message arrives while the user is away from the bottom, the bubble appears; composing the
 * item at index 0 marks messages read and hides the bubble again.
 */
package com.syvonix.chat.uicomponents.screens

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.lifecycle.LifecycleEventObserver
import com.syvonix.chat.model.ChatMessage
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.syvonix.chat.ui.theme.ChatTheme
import com.syvonix.chat.uicomponents.views.chat.ChatNewMessagesBubble
import com.syvonix.chat.uicomponents.views.chat.ChatTextField
import com.syvonix.chat.uicomponents.views.chat.ChatToolBar
import com.syvonix.chat.uicomponents.views.chat.general.UserBannedView
import com.syvonix.chat.util.StatusBarUtils
import com.syvonix.chat.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reports whether the soft keyboard is shown and its height in pixels, updated on each global
 * layout of the current view.
 */
@Composable
fun keyboardAsState(): State<KeyboardState> {
    val keyboardState = remember { mutableStateOf(KeyboardState()) }

    // Below API 35 a fixed default state (hidden, height 0) is returned, so no keyboard padding is
    // applied there. The SDK level never changes at runtime, so the same remembered calls run on
    // every recomposition.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        return remember { mutableStateOf(KeyboardState()) }
    }

    val view = LocalView.current
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)

            val screenHeight = view.rootView.height
            // The keyboard height is the gap between the root view's bottom and the visible
            // frame's bottom, and only a gap over 15% of the root height counts as the keyboard.
            // For example, root height 2400 and rect.bottom 1500 give 900, above 360, so visible;
            // rect.bottom 2300 gives 100, so hidden.
            val keyboardHeight = screenHeight - rect.bottom
            keyboardState.value = KeyboardState(keyboardHeight > screenHeight * 0.15, keyboardHeight)
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removing the listener when the view changes or the composable leaves stops an old view
        // from writing into the state.
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    return keyboardState
}

@Composable
fun ChatChannelScreen(chatViewModel: ChatViewModel, activity: Activity?) {
    val messagesList = chatViewModel.messagesState.collectAsState()
    val unreadCountState = chatViewModel.unreadCountState.collectAsState()
    val typingState = chatViewModel.typingState.collectAsState()
    val loadingState = chatViewModel.loadingStatus.collectAsState()
    val newMessageState = chatViewModel.newMessageStatus.collectAsState()
    val chatReadyState = chatViewModel.chatReadyStatus.collectAsState()
    val chatUserDetails = chatViewModel.chatUserDetails.collectAsState()
    val userBannedState = chatViewModel.userBannedState.collectAsState()
    // Intent extras are read once and kept across recompositions; with no activity the value is
    // null. meetingsEnabled is turned into false below, while hasPreviousScreen is passed on as it
    // is.
    val meetingsEnabled = remember { activity?.intent?.getBooleanExtra("meetings_enabled", false) }
    val hasPreviousScreen =
        remember { activity?.intent?.getBooleanExtra("has_previous_screen", false) }
    val keyboardState = keyboardAsState()
    val density = LocalDensity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val latestLifecycleEvent: MutableState<Lifecycle.Event> =
        remember { mutableStateOf(Lifecycle.Event.ON_ANY) }

    // Observe the lifecycle
    DisposableEffect(lifecycle) {
        // Adding an observer to a lifecycle that is already started replays the missed events, so
        // connect runs on first composition as well as after each return to the foreground.
        val observer = chatLifecycleObserver(latestLifecycleEvent, chatViewModel)

        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    val scrollState: LazyListState = rememberLazyListState()
    val scope: CoroutineScope = rememberCoroutineScope()

    // Shared with the list items and the bubble's click handler, which both reset it to false.
    val isNewMessagesBubbleVisible = remember { mutableStateOf(false) }

    // This reruns only when the new-message value changes. A list that can't scroll back
    // towards the newest message is taken to mean the user is at the bottom.
    LaunchedEffect(newMessageState.value) {
        newMessageState.value?.let { newMessage ->
            if (newMessage.isSelfMessage || !scrollState.canScrollBackward) {
                // scroll to the newest message when the user sent it or is already at the bottom
                scope.launch {
                    scrollToPosition(scope, scrollState, 0)
                }
            } else {
                if (scrollState.canScrollBackward) {
                    isNewMessagesBubbleVisible.value = true
                }
            }
        }
    }

    ChatTheme {
        Column(
            // Apply bottom padding equal to the keyboard height
            modifier = StatusBarUtils.addStatusBarPadding(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = keyboardState.value.getPaddingInDp(density))
            )
        ) {
            ChatToolBar(
                activity,
                chatViewModel.receiverId,
                chatUserDetails.value.name,
                chatUserDetails.value.photoUrl,
                chatUserDetails.value.titleAndCompany,
                unreadCountState.value,
                chatViewModel.mainColor,
                typingState.value,
                meetingsEnabled ?: false,
                hasPreviousScreen
            )

            // weight(1f) gives the list all the height left between the toolbar and the bottom
            // input, so the input stays on screen above the keyboard padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(color = MaterialTheme.colors.background)
                    .wrapContentSize(align = Alignment.TopCenter)
            ) {
                // With reverseLayout, item 0 sits at the bottom and the list starts there, so
                // scrolling to position 0 means scrolling to the bottom.
                LazyColumn(
                    reverseLayout = true,
                    state = scrollState
                ) {
                    chatMessageItems(
                        loadingState,
                        chatViewModel,
                        messagesList,
                        newMessageState,
                        chatReadyState,
                        scope,
                        scrollState,
                        isNewMessagesBubbleVisible
                    )
                }
                // The bubble overlays the bottom of the list rather than taking space in it.
                if (isNewMessagesBubbleVisible.value) {
                    Box(
                        modifier = Modifier
                            .align(alignment = Alignment.BottomCenter)
                            .padding(all = 10.dp)
                    ) {
                        ChatNewMessagesBubble(onClick = {
                            onNewMessagesBubbleClick(
                                scope,
                                scrollState,
                                isNewMessagesBubbleVisible
                            )
                        })
                    }
                }
            }

            // A banned user gets the banned notice in place of the input, so there is no text
            // field to send from.
            if (userBannedState.value) {
                UserBannedView(activity, chatViewModel.contactEmail)
            } else {
                ChatTextField(
                    onChatClick = { onChatTextFieldClick(chatViewModel) },
                    isChatReady = chatReadyState.value,
                    mainColor = chatViewModel.mainColor,
                    showTypingBubble = false,
                    onFieldClicked = { isReadyToTalk -> onChatTextFieldChange(chatViewModel, isReadyToTalk) }
                )
            }
        }
    }
}

/**
 * Jumps without animation; launching lets non-suspending callers such as click handlers trigger
 * the suspending scroll.
 */
fun scrollToPosition(coroutineScope: CoroutineScope, listState: LazyListState, position: Int) {
    coroutineScope.launch {
        listState.scrollToItem(position)
    }
}

/**
 * Height is in pixels, as measured by keyboardAsState.
 */
data class KeyboardState(val isVisible: Boolean = false, val height: Int = 0) {
    /**
     * Converts pixels with the current density, so 900 px at density 2.5 gives 360.dp; a hidden
     * keyboard yields no padding whatever the height.
     */
    fun getPaddingInDp(density: Density) = if (isVisible) with(density) { height.toDp() } else 0.dp
}

fun chatLifecycleObserver(latestLifecycleEvent: MutableState<Lifecycle.Event>, chatViewModel: ChatViewModel) =
    LifecycleEventObserver { _, event ->
        latestLifecycleEvent.value = event
        // connect and disconnect follow ON_START and ON_STOP, so the connection is open only while
        // the screen is at least started.
        if (event == Lifecycle.Event.ON_START) chatViewModel.connect()
        if (event == Lifecycle.Event.ON_STOP) chatViewModel.disconnect()
    }

fun LazyListScope.chatMessageItems(
    loadingState: State<Boolean>, chatViewModel: ChatViewModel, messagesList: State<List<ChatMessage>>,
    newMessageState: State<ChatMessage?>, chatReadyState: State<Boolean>, scope: CoroutineScope,
    scrollState: LazyListState, isNewMessagesBubbleVisible: MutableState<Boolean>
) {
    // The list is read from the state on every call, so a new list value recomposes the items.
    items(messagesList.value.size) { index ->
        val message = messagesList.value[index]
        // The effect starts when item 0 is composed, which a lazy list does only near the
        // viewport, and restarts whenever the new-message value changes. As a result, reaching the
        // bottom marks messages read and hides the bubble.
        if (index == 0) LaunchedEffect(newMessageState.value) {
            chatViewModel.markAsRead()
            isNewMessagesBubbleVisible.value = false
        }
        val self = message.isSelfMessage
        // Own messages are aligned to the end on the main colour with white text, and others to
        // the start on light grey. The outer padding separates bubbles and the inner one pads the
        // text.
        Text(
            message.text,
            Modifier.fillMaxWidth().wrapContentSize(if (self) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(4.dp).background(if (self) chatViewModel.mainColor else Color.LightGray).padding(8.dp),
            if (self) Color.White else Color.Black
        )
    }
    // Added after all messages, the spinner is drawn at the top of the reversed list, above the
    // last message item, while history is loading or the chat isn't ready.
    if (loadingState.value || !chatReadyState.value) {
        item { CircularProgressIndicator() }
    }
}

fun onNewMessagesBubbleClick(scope: CoroutineScope, scrollState: LazyListState, isNewMessagesBubbleVisible: MutableState<Boolean>) {
    scrollToPosition(scope, scrollState, 0)
    // Hidden at once rather than waiting for item 0 to be composed.
    isNewMessagesBubbleVisible.value = false
}

fun onChatTextFieldClick(chatViewModel: ChatViewModel) = chatViewModel.sendMessage()

/**
 * The field reports whether it is ready to talk, and that flag is passed straight to setTyping.
 */
fun onChatTextFieldChange(chatViewModel: ChatViewModel, isReadyToTalk: Boolean) = chatViewModel.setTyping(isReadyToTalk)
