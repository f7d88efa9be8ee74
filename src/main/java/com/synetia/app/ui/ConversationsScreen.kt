/*
 * Hosts the signed-in navigation graph, rooted at the conversation list, which loads once and
 * opens a conversation by its id. The conversation screen builds a ChatMessagesViewModel bound to
 * that id and starts it only while the screen is shown. It renders the model's messages, keeps the
 * newest in view and hands drafts to the model. Call buttons navigate to the call route with the
 * conversation id and a video flag. The SessionStore is passed down so each message can be
 * labelled "You" by comparing its sender with the signed-in user id.
 */
package com.synetia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.synetia.app.chat.ChatMessagesViewModel
import com.synetia.app.network.ChatApi
import com.synetia.app.network.SessionStore

/**
 * The signed-in root: the conversation list, and the navigation to a conversation, a call,
 * Profile and Connections.
 */
@Composable
fun ConversationsScreen(store: SessionStore) {
    // One controller is remembered across recompositions and shared by every route, so back
    // presses and the call and profile routes all act on the same back stack.
    val navController = rememberNavController()
    NavHost(navController, startDestination = "conversations") {
        composable("conversations") { ConversationList(navController) }
        // A missing id argument becomes an empty string, so ConversationScreen always receives a
        // non-null id.
        composable("conversation/{id}") { entry ->
            ConversationScreen(entry.arguments?.getString("id").orEmpty(), store, navController)
        }
        // The call route carries the conversation id and a video flag as path segments; the
        // conversation screen writes the flag as "true" or "false", and CallRouteEntry reads the
        // arguments.
        composable("call/{id}/{video}") { entry -> CallRouteEntry(navController)(this, entry) }
        composable("profile") { ProfileScreen(store) }
        composable("connections") { ConnectionsScreen() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationList(navController: NavHostController) {
    // This state lives only as long as the list destination stays in composition.
    var conversations by remember { mutableStateOf<List<ChatApi.Conversation>>(emptyList()) }
    // Starts true, so the spinner shows before the first fetch has returned.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the fetch runs once each time this destination enters composition.
    LaunchedEffect(Unit) {
        try {
            // On failure this assignment never happens, so the list keeps its empty starting
            // value.
            conversations = ChatApi.listConversations()
        } catch (e: Exception) {
            // A thrown exception with a null message leaves errorMessage null, so the empty-list
            // text shows instead of an error.
            errorMessage = e.message
        }
        // Placed after the try/catch, so loading ends on success and on failure alike.
        isLoading = false
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Conversations") }, actions = {
            TextButton(onClick = { navController.navigate("connections") }) { Text("Connections") }
            TextButton(onClick = { navController.navigate("profile") }) { Text("Profile") }
        })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The error line sits above whichever branch the when below picks.
            errorMessage?.let { Text(it, modifier = Modifier.padding(16.dp)) }
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                // "No conversations yet." appears only when nothing failed; an error with no
                // conversations falls to the else branch, which shows an empty list under the
                // error text.
                conversations.isEmpty() && errorMessage == null ->
                    Text("No conversations yet.", modifier = Modifier.padding(24.dp))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's identity stable across reloads, and LazyColumn
                    // requires these ids to be unique within the list.
                    items(conversations, key = { it.id }) { conversation ->
                        Column(
                            Modifier.fillMaxWidth()
                                .clickable { navController.navigate("conversation/${conversation.id}") }
                                .padding(16.dp)
                        ) {
                            // A null title falls back to "Untitled conversation", the text that
                            // tests use to open such a conversation.
                            Text(conversation.title ?: "Untitled conversation", style = MaterialTheme.typography.titleMedium)
                            // The preview line appears only when the conversation has a last
                            // message body.
                            conversation.lastMessageBody?.let { Text(it) }
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationScreen(conversationId: String, store: SessionStore, navController: NavHostController) {
    // The initializer runs only when the back-stack entry has no model yet, so the conversation id
    // is fixed at creation and the model survives recomposition until the entry is popped.
    val model = viewModel { ChatMessagesViewModel(conversationId) }
    var draft by remember { mutableStateOf("") }
    // Held outside the list so the effect below can drive scrolling.
    val listState = rememberLazyListState()

    // Keeps the newest message in view.
    LaunchedEffect(model.messages.size) {
        // Keyed on the message count, so additions and deletions scroll to the last index (five
        // messages give index 4); edits leave the count unchanged and do not scroll.
        if (model.messages.isNotEmpty()) listState.scrollToItem(model.messages.lastIndex)
    }

    // Listens while the screen is shown, and stops when it is left.
    DisposableEffect(model) {
        // Since the key is the model and the model belongs to the entry, navigating to a call
        // disposes this effect and stops listening, and coming back starts it again.
        model.start()
        // Each start is paired with exactly one stop when this effect leaves composition.
        onDispose { model.stop() }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Conversation") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    // The "Back" content description is how tests find this button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            actions = {
                IconButton(onClick = { navController.navigate("call/$conversationId/false") }) {
                    // "false" in the route marks an audio-only call.
                    Icon(Icons.Filled.Call, contentDescription = "Audio call")
                }
                IconButton(onClick = { navController.navigate("call/$conversationId/true") }) {
                    // "true" in the route marks a video call.
                    Icon(Icons.Filled.Videocam, contentDescription = "Video call")
                }
            }
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The spinner shows only on a first load; a reload with messages already present shows
            // none.
            if (model.isLoading && model.messages.isEmpty()) {
                // Appears above the list rather than replacing it.
                CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            }
            // weight(1f) gives the list the height left over, keeping the input row at the bottom.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
                // The messages are keyed by id, like the conversation list.
                items(model.messages, key = { it.id }) { message ->
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // The label is "You" for the signed-in user and the raw sender id for
                        // everyone else; the tests count "You" labels.
                        Text(if (message.senderId == store.userId) "You" else message.senderId, style = MaterialTheme.typography.labelSmall)
                        Text(message.body)
                    }
                }
            }
            // The row holds the draft field and the Send button.
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The field reflects only the local draft.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") }
                )
                // The draft is handed to send as typed and cleared right away, without waiting for
                // any result from the model.
                Button(onClick = { model.send(draft); draft = "" }, modifier = Modifier.padding(start = 8.dp)) { Text("Send") }
            }
        }
    }
}
