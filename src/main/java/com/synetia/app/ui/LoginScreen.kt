/*
 * Collects an email and password in saveable local state and passes them to SessionStore.signIn;
 * the session itself lives in the store. The store's errorMessage and isLoading decide whether an
 * error line, a disabled button or a spinner appears, so this screen holds no sign-in state of its
 * own.
 */
package com.synetia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.synetia.app.network.SessionStore

/**
 * Email and password sign-in; the session flow itself runs in [SessionStore.signIn].
 */
@Composable
fun LoginScreen(store: SessionStore) {
    // rememberSaveable keeps the typed values across configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        // Tests look for this heading to tell that the sign-in screen is showing.
        Text("Sign in to Synetia", style = MaterialTheme.typography.headlineSmall)
        // The email is trimmed when sign-in is pressed, so stray spaces typed here never reach the
        // store; the password is sent exactly as typed.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The password transformation masks the text on screen only; the state keeps the plain
        // value.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // Shows the store's last error, such as the server's wrong-password message, in the error
        // colour; null shows nothing.
        store.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Blank fields, or a sign-in already under way, keep the button disabled.
        Button(
            enabled = email.isNotBlank() && password.isNotBlank() && !store.isLoading,
            onClick = { store.signIn(email.trim(), password) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Sign in") }
        // The spinner is driven by the same isLoading flag that disables the button, so the two
        // always appear together.
        if (store.isLoading) CircularProgressIndicator()
    }
}
