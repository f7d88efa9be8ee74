/*
 * Fetches the signed-in user's Professional profile once and shows a spinner while waiting, then
 * the profile fields or a not-set-up message, plus a sign-out button. The effect writes three
 * remembered state values and the layout reads them.
 */
package com.synetia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synetia.app.network.ProfessionalApi
import com.synetia.app.network.SessionStore

/**
 * Shows the user's own Professional profile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(session: SessionStore) {
    var profile by remember { mutableStateOf<ProfessionalApi.Profile?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            profile = ProfessionalApi.getMyProfile()
        } catch (e: Exception) {
            // If the exception has no message this stays null and no error text is shown.
            errorMessage = e.message
        }
        // This sits outside the try so loading ends after both success and failure, and the
        // spinner never stays up.
        isLoading = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text("My Profile") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            errorMessage?.let { Text(it) }
            // After a failed fetch, profile is still null, so the fallback text appears under the
            // error message.
            if (isLoading && profile == null) {
                CircularProgressIndicator()
            } else {
                profile?.let {
                    Text(it.displayName)
                    Text("@${it.handle}")
                    // Null or empty headline and about are left out.
                    it.headline?.takeIf { h -> h.isNotEmpty() }?.let { h -> Text(h) }
                    it.about?.takeIf { a -> a.isNotEmpty() }?.let { a -> Text(a) }
                    if (it.skills.isNotEmpty()) Text("Skills: ${it.skills.joinToString(", ")}")
                    if (it.openToWork) Text("Open to work")
                } ?: Text("You haven't set up a Professional profile yet.")

                // Shown only after loading ends, whether the fetch worked or not.
                Button(
                    onClick = { session.signOut() },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text("Sign out") }
            }
        }
    }
}
