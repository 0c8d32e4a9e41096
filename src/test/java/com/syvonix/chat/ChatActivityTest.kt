package com.syvonix.chat

import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.*
import com.syvonix.chat.model.*
import com.syvonix.chat.server.ChatServer
import com.syvonix.chat.uicomponents.screens.KeyboardState
import com.syvonix.chat.util.StatusBarUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@OptIn(ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("user_id", "a")
        .putExtra("receiver_id", "b").putExtra("contact_email", "x@y.z").putExtra("meetings_enabled", true).putExtra("has_previous_screen", true))
    private val root get() = (chat.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
    private val nodes get() = root.semanticsOwner.getAllSemanticsNodes(true)

    // Robolectric draws no frames: lay out here.
    private fun idle() = repeat(3) {
        idleMainLooper()
        root.measureAndLayoutForTest()
    }

    private fun post(text: String, from: String = "b") {
        ChatServer.messages.value += ChatMessage(from, "a", text)
        idle()
    }

    private val screen get() = "${nodes.map { it.config }}"

    private fun shows(text: String) = "Text : [$text]" in screen

    private fun <T : Function<Boolean>> act(key: SemanticsPropertyKey<AccessibilityAction<T>>, text: String = "") =
        nodes.first { key in it.config && text in "${it.config}" }.config[key].action!!

    private fun click(text: String) = act(SemanticsActions.OnClick, text)().also { idle() }

    @Test
    fun chatScreenFlow() {
        ChatServer.profiles.value = mapOf("b" to ChatUserDetails("Bea", "", "CTO"))
        ChatServer.messages.value = listOf(ChatMessage("a", "b", "hi"), ChatMessage("c", "a", "other"), ChatMessage("b", "a", "yo"))
        chat.setup()
        idle()
        assertTrue(shows("Bea") && shows("CTO") && !shows("other"))
        assertTrue(screen.indexOf("[yo]") < screen.indexOf("[hi]"))
        ChatServer.typingUsers.value = setOf("b")
        idle()
        assertTrue(shows("typing…") && !shows("CTO"))
        click("Meetings")
        assertEquals("Meeting with Bea", shadowOf(chat.get()).nextStartedActivity.getStringExtra("title"))
        act(SemanticsActions.RequestFocus, "Editable")()
        act(SemanticsActions.SetText)(AnnotatedString(" bye "))
        click("Send")
        click("Send")
        assertEquals(listOf(ChatMessage("a", "b", "bye")), ChatServer.messages.value.drop(3))
        assertTrue(shows("bye") && "a" in ChatServer.typingUsers.value)
        repeat(30) { post("m$it") }
        act(SemanticsActions.ScrollBy)(0f, 555f)
        idle()
        post("late")
        post("x", "c")
        assertTrue(shows("1") && shows("New messages"))
        click("New messages")
        assertTrue(shows("late") && !shows("New messages"))
        chat.pause().stop()
        post("while away")
        assertFalse("a" in ChatServer.typingUsers.value)
        chat.start()
        idle()
        assertTrue(shows("while away"))
        ChatServer.bannedUsers.value = setOf("a")
        idle()
        assertFalse(shows("Send"))
        click("x@y.z")
        assertEquals("mailto:x@y.z", shadowOf(chat.get()).nextStartedActivity.dataString)
        click("Back")
        assertTrue(chat.get().isFinishing)
    }

    @Test
    fun paddings() {
        assertEquals(150.dp, KeyboardState(true, 300).getPaddingInDp(Density(2f)))
        assertEquals(0.dp, KeyboardState(false, 300).getPaddingInDp(Density(2f)))
        assertNotEquals(Modifier, StatusBarUtils.addStatusBarPadding(Modifier))
    }
}
