/*
 * Shows the user's connections and lets them send a connection request to a typed handle.
 * ConnectionsScreen keeps five remembered state holders and fills the list once when it first
 * appears. When the button is pressed, it passes the same holders to searchConnections, which
 * sends the request and reloads the list. ConnectionItem draws one row from a connection's fields.
 */
package com.synetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synetia.app.network.ProfessionalApi
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionsScreen() {
    // These holders last only while this composable stays in composition. They are passed by
    // reference to searchConnections, so that function's writes redraw this screen.
    val connections = remember { mutableStateOf<List<ProfessionalApi.Connection>>(emptyList()) }
    val handle = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Only the first-composition effect calls this. A failure keeps the previous list and shows
    // the exception's message. The loading flag is cleared either way because it comes after the
    // try/catch.
    suspend fun load() {
        isLoading.value = true
        try {
            connections.value = ProfessionalApi.listConnections()
        } catch (e: Exception) {
            errorMessage.value = e.message
        }
        isLoading.value = false
    }

    // Keyed on Unit, so the initial load runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { TopAppBar(title = { Text("Connections") }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = handle.value,
                    onValueChange = { handle.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("@username or nostr: address") }
                )

                // Blank or whitespace-only input disables the button.
                val canSearch = handle.value.isNotBlank()

                Button(
                    enabled = canSearch,
                    onClick = {
                        val query = handle.value
                        handle.value = ""
                        scope.launch {
                            searchConnections(query, statusMessage, isLoading, connections, errorMessage)
                        }
                    },
                    modifier = Modifier.padding(start = 8.dp)
                ) { Text("Search") }
            }

            statusMessage.value?.let { Text(it, modifier = Modifier.padding(horizontal = 12.dp)) }
            errorMessage.value?.let { Text(it, modifier = Modifier.padding(horizontal = 12.dp)) }

            when {
                // The spinner only replaces an empty list, so during a reload after a request the
                // existing rows stay visible.
                isLoading.value && connections.value.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                }
                connections.value.isEmpty() -> {
                    Text("No connections yet.", modifier = Modifier.padding(24.dp))
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying by id keeps each row's identity stable across reloads. LazyColumn
                        // requires these ids to be distinct within the list.
                        items(connections.value, key = { it.id }) { connection ->
                            ConnectionItem(connection)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One connection: who asked whom, its status and the message that came with it.
 */
@Composable
fun ConnectionItem(connection: ProfessionalApi.Connection) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // Prints the requester and recipient ids joined by a right arrow.
        Text("${connection.requesterId} \u2192 ${connection.recipientId}")
        Text(connection.status)
        connection.message?.let { Text(it) }
    }
}

/**
 * The Search button's work: sends a connection request to the typed handle (a leading "@" is how
 * users write one), reports the outcome and reloads the list.
 */
suspend fun searchConnections(
    query: String,
    statusMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    connections: MutableState<List<ProfessionalApi.Connection>>,
    errorMessage: MutableState<String?>,
) {
    // Example: "  @alice " becomes "alice". Only one leading "@" is removed, so "@@bob" becomes
    // "@bob".
    val handle = query.trim().removePrefix("@")
    // Clearing both messages first stops an earlier outcome from showing next to this one.
    statusMessage.value = null
    errorMessage.value = null
    isLoading.value = true
    try {
        ProfessionalApi.sendConnectionRequest(handle)
        statusMessage.value = "Connection request sent to @$handle."
        // Runs only if the request succeeded. If either call throws, the old list stays, because
        // the assignment happens only after listConnections returns.
        connections.value = ProfessionalApi.listConnections()
    } catch (e: Exception) {
        errorMessage.value = e.message
    }
    // Reached after success or a caught Exception alike, so the spinner does not stay on after a
    // failure.
    isLoading.value = false
}
