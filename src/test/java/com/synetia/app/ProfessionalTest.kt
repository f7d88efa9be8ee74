/*
 * UI tests for the Professional screens, run through MainActivity. They cover a user's profile
 * fields and the message shown when an account has no profile. They also cover the connections
 * list, a search that sends a request, and a search for an unknown handle that shows the server's
 * message.
 */
package com.synetia.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfessionalTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun profileShowsTheUsersProfessionalProfileOrItsAbsence() {
        rule.signIn(ANA, "ana-pass")
        rule.open("Profile")
        rule.waitForText("Ana Pereira")
        // Each of these profile texts must be on screen.
        for (text in listOf("@ana", "Android engineer", "Skills: Kotlin, WebRTC", "Open to work")) {
            rule.onNodeWithText(text).assertExists()
        }
        // Signs out so that an account with no profile can be checked next.
        rule.onNodeWithText("Sign out").performClick()

        rule.signIn("cara@synetia.test", "cara-pass")
        rule.open("Profile")
        rule.waitForText("You haven't set up a Professional profile yet.")
    }

    @Test
    fun connectionsListsAndSearchSendsARequestOrShowsTheServersMessage() {
        rule.signIn(ANA, "ana-pass")
        rule.open("Connections")
        rule.waitForText("Good working with you")
        // The existing connection is listed as u1 to u2.
        rule.onNodeWithText("u1 \u2192 u2").assertExists()

        // The search field is found by its placeholder text.
        rule.onNodeWithText("@username or nostr: address").performTextInput("@dev")
        rule.onNodeWithText("Search").performClick()
        rule.waitForText("Connection request sent to @dev.")
        // The new request shows up as a connection from u1 to u4.
        rule.waitForText("u1 \u2192 u4")

        rule.onNodeWithText("@username or nostr: address").performTextInput("nobody")
        rule.onNodeWithText("Search").performClick()
        // An unknown handle brings back the server's message naming it.
        rule.waitForText("No one has the handle @nobody.")
    }
}
