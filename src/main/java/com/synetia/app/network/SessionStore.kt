package com.synetia.app.network

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synetia.app.SynetiaApp
import com.synetia.app.chat.SynetiaSocket
import kotlinx.coroutines.launch

/**
 * Holds sign-in UI state (signed-in, user, display name, loading, error) and runs the
 * sign-in sequence: login, then token mints exchanged for chat and professional sessions.
 */
class SessionStore : ViewModel() {

    var isSignedIn by mutableStateOf(false)
        private set
    var userId by mutableStateOf<String?>(null)
        private set
    var displayName by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Sign in with email + password, then mint and exchange tokens for the chat and
     * professional services. Any failure is shown through [errorMessage].
     */
    fun signIn(email: String, password: String) {
        // Set before launching so the UI shows loading and drops the previous error at once.
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                IdentityApi.login(email, password)
                // Each step runs only after the previous one succeeded. A failure after the chat
                // exchange leaves userId and displayName set while isSignedIn stays false.
                val minted = IdentityApi.mint(app = "chat")         // { identityToken }
                val session = ChatApi.exchange(minted.identityToken) // { userId, name }
                userId = session.userId
                displayName = session.name
                val profMinted = IdentityApi.mint(app = "professional")
                ProfessionalApi.exchange(profMinted.identityToken)
                // Reached only when both exchanges succeed. Sockets made under an earlier session
                // reconnect with this session's cookie.
                SynetiaSocket.resetAfterSignIn()
                isSignedIn = true
            } catch (e: Exception) {
                errorMessage = e.message ?: "Something went wrong. Try again."
            } finally {
                // Clears loading on success and failure alike.
                isLoading = false
            }
        }
    }

    /** Sign out: clear cookies + local state. */
    fun signOut() {
        // errorMessage and isLoading are left unchanged here.
        SynetiaApp.instance.cookieManager.cookieStore.removeAll()
        isSignedIn = false
        userId = null
        displayName = null
    }
}
