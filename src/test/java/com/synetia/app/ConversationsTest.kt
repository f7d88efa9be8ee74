/*
 * UI and model tests for conversations. Two tests sign in through MainActivity, check the list's
 * titles and previews, and check a conversation's order, sending, and live edits and deletes made
 * by a second member over the root socket. The third test feeds raw message:new events straight
 * into a ChatMessagesViewModel's listener to check which events it drops.
 */
package com.synetia.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.synetia.app.chat.ChatMessagesViewModel
import com.synetia.app.chat.SynetiaSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Gives the top edge of the text's node within the root; a smaller value is higher on screen,
     * and the tests use this to check message order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listShowsTheConversationsWithTheirLastMessages() {
        rule.signIn(ANA, "ana-pass")
        rule.waitForText("Ana and Ben")
        rule.onNodeWithText("Hi Ana, all set for the review?").assertExists()
        rule.onNodeWithText("Launch team").assertExists()
        // Shown for a conversation whose title is null.
        rule.onNodeWithText("Untitled conversation").assertExists()
        rule.onNodeWithText("Lunch?").assertExists()
    }

    @Test
    fun conversationShowsHistorySendsAndFollowsAnotherMembersChanges() {
        rule.signIn(ANA, "ana-pass")
        rule.open("Launch team")
        rule.waitForText("Slides are ready.")
        // The older message sits above the newer one.
        assertTrue(top("Launch is on Friday.") < top("Slides are ready."))

        rule.sendMessage("First from Ana")
        rule.sendMessage("Second from Ana")
        // Sent messages are appended in the order they were sent.
        assertTrue(top("First from Ana") < top("Second from Ana"))

        // A second member on the root namespace whose message:new handler records the
        // server-assigned id of his message.
        val ben = Member(BEN, "ben-pass").socket("/")
        val ids = LinkedBlockingQueue<String>()
        ben.on("message:new") { ids.add((it[0] as JSONObject).getString("id")) }
        // Joins the c2 room before sending into it.
        ben.emit("join", "c2")
        ben.emit("message:send", JSONObject().put("conversationId", "c2").put("body", "Hello from Ben"))
        rule.waitForText("Hello from Ben")
        // Waits up to ten seconds for the message id needed by the edit and the delete.
        val id = ids.poll(10, TimeUnit.SECONDS)
        ben.emit("message:edit", JSONObject().put("id", id).put("body", "Hello again from Ben"))
        rule.waitForText("Hello again from Ben")
        ben.emit("message:delete", JSONObject().put("messageId", id))
        // Once the message is deleted, no node shows its text.
        rule.eventually { rule.onAllNodesWithText("Hello again from Ben").fetchSemanticsNodes().isEmpty() }
        ben.close()

        rule.onNodeWithContentDescription("Back").performClick()
        // Back returns to the list, whose title bar reads "Conversations".
        rule.waitForText("Conversations")
    }

    @Test
    fun messageEventsOfAnotherConversationRepeatedOrWithoutIdAreDropped() {
        // Uses the model directly, with no screen.
        val model = ChatMessagesViewModel("c2")
        model.start()
        // start registers a listener on the shared chat socket, and last() picks the one just
        // added.
        val onNew = SynetiaSocket.chat.listeners("message:new").last()
        fun event(id: String?, conversationId: String) = JSONObject().put("conversationId", conversationId)
            .put("body", "text").put("senderId", "u2").put("createdAt", "2026-12-01T09:00:00Z").apply { if (id != null) put("id", id) }
        // Of these four events, only the first counts: the repeat of m1, the event for c1 and the
        // event without an id are all dropped.
        onNew.call(event("m1", "c2"))
        onNew.call(event("m1", "c2"))
        onNew.call(event("m2", "c1"))
        onNew.call(event(null, "c2"))
        assertEquals(listOf("m1"), model.messages.map { it.id })
        model.stop()
    }
}
