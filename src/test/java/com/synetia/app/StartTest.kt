/*
 * Starts MainActivity with no one signed in and checks that the sign-in screen shows, with its
 * Sign in button disabled before anything is typed.
 */
package com.synetia.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsTheSignInScreen() {
        rule.onNodeWithText("Sign in to Synetia").assertExists()
        // Text matching is exact by default, so only the button matches here, not the heading that
        // contains the same words.
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
    }
}
