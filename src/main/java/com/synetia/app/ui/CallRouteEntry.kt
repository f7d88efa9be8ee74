/*
 * Adapts a navigation destination to CallScreen: invoking the object reads the "id" and "video"
 * arguments of the back-stack entry and passes them, with the held NavHostController, to
 * CallScreen.
 */
package com.synetia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class CallRouteEntry(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing id becomes an empty string, and a video value that is absent or not exactly
        // "true" means a non-video call.
        CallScreen(
            conversationId = backStackEntry.arguments?.getString("id").orEmpty(),
            // The route passes the video flag as the string "true"
            isVideo = backStackEntry.arguments?.getString("video") == "true",
            navController = navController
        )
    }

}
