package com.synetia.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synetia.app.network.ChatApi
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// A single open conversation's state: its message list (loaded once over
// HTTP, kept fresh over the socket) and the socket plumbing - join the room,
// listen for new/edited/deleted messages, send.
class ChatMessagesViewModel(private val conversationId: String) : ViewModel() {
    var messages by mutableStateOf<List<ChatApi.Message>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set

    fun start() {
        val socket = SynetiaSocket.chat

        socket.emit("join", conversationId)
        socket.on("message:new") { args ->
            val dict = args.firstOrNull() as? JSONObject ?: return@on
            // Every conversation shares one socket, so events for other conversations arrive here
            // too and are dropped.
            if (dict.optString("conversationId") != conversationId) return@on
            val message = decodeMessage(dict) ?: return@on
            // skip messages that are already in the list
            if (messages.any { it.id == message.id }) return@on
            // Assigning a new list, rather than changing the old one, is what makes Compose see
            // the update.
            messages = messages + message
        }
        socket.on("message:edited") { args ->
            val dict = args.firstOrNull() as? JSONObject ?: return@on
            val id = dict.optString("id"); val body = dict.optString("body")
            messages = messages.map { if (it.id == id) it.copy(body = body) else it }
        }
        socket.on("message:deleted") { args ->
            val dict = args.firstOrNull() as? JSONObject ?: return@on
            val id = dict.optString("messageId")
            messages = messages.filter { it.id != id }
        }

        // History loads after the listeners are attached, and its result replaces the whole list,
        // including messages that arrived over the socket before it finished.
        viewModelScope.launch { loadHistory() }
    }

    fun stop() {
        val socket = SynetiaSocket.chat
        // off(event) removes every listener for that event on the shared socket, not only the ones
        // this view model added.
        socket.off("message:new")
        socket.off("message:edited")
        socket.off("message:deleted")
    }

    private suspend fun loadHistory() {
        isLoading = true
        try {
            messages = ChatApi.listMessages(conversationId)
        } catch (_: Exception) {
            // history failures are ignored; the list stays as it was
        } finally {
            isLoading = false
        }
    }

    fun send(body: String) {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return
        // the message shows up in the list once it comes back as message:new
        SynetiaSocket.chat.emit(
            "message:send",
            JSONObject()
                .put("conversationId", conversationId)
                .put("body", trimmed)
                .put("clientMessageId", UUID.randomUUID().toString()),
        )
    }

    private fun decodeMessage(dict: JSONObject): ChatApi.Message? {
        // A message without an id is dropped, because ids are what deduplication, editing and
        // deletion match on.
        val id = dict.optString("id").ifEmpty { return null }
        return ChatApi.Message(
            id = id,
            body = dict.optString("body"),
            senderId = dict.optString("senderId"),
            createdAt = dict.optString("createdAt"),
        )
    }
}
