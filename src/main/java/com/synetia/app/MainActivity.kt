/*
 * Hosts the app's Compose UI inside a Material theme and shows the login screen or the
 * conversations screen, depending on whether the shared session reports a signed-in user.
 */
package com.synetia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.synetia.app.network.SessionStore
import com.synetia.app.ui.ConversationsScreen
import com.synetia.app.ui.LoginScreen

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps the same SessionStore across activity recreation, such as
     * rotation, so sign-in state survives.
     */
    private val session: SessionStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier) {
                    RootScreen(session)
                }
            }
        }
    }
}

@Composable
private fun RootScreen(store: SessionStore) {
    if (store.isSignedIn) ConversationsScreen(store) else LoginScreen(store)
}
