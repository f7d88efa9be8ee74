/*
 * UI tests of the session: a failed then successful sign-in, and a sign-out followed by another
 * user's sign-in. The second test checks that messages are labelled and sent under the new
 * session, not the previous user's.
 */
package com.synetia.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInShowsTheServersMessageOnAWrongPasswordThenOpensTheConversations() {
        rule.onNodeWithText("Email").performTextInput(ANA)
        // With only the email filled, the button stays disabled.
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Wrong email or password.")
        // After the failure the sign-in screen is still showing.
        rule.onNodeWithText("Sign in to Synetia").assertExists()

        // Replacement overwrites the wrong password instead of appending to it.
        rule.onNodeWithText("Password").performTextReplacement("ana-pass")
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForText("Conversations")
    }

    @Test
    fun signOutFromProfileBringsTheSignInScreenBackAndTheNextUserChatsAsThemselves() {
        rule.signIn(ANA, "ana-pass")
        rule.open("Untitled conversation")
        rule.waitForText("Lunch?")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.open("Profile")
        // The sign-out button is pressed through the same open helper.
        rule.open("Sign out")
        rule.waitForText("Sign in to Synetia")

        // Cara's message goes out under her session, not over Ana's socket.
        rule.signIn("cara@synetia.test", "cara-pass")
        rule.open("Untitled conversation")
        rule.waitForText("Lunch?")
        rule.sendMessage("Pizza at one")
        // Two nodes read "You": the new message and one earlier message from this account. Labels
        // compare each sender with store.userId, so this count depends on that id belonging to the
        // new session.
        rule.onAllNodesWithText("You").assertCountEquals(2)
    }
}
