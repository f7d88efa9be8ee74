/*
 * Calls ProfessionalApi directly, after signing in through a fresh SessionStore while MainActivity
 * runs. runBlocking runs the suspend calls on the test thread. The tests check a post and its
 * like, the job list, and a session cookie that exists only while signed in.
 */
package com.synetia.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.synetia.app.network.ProfessionalApi
import com.synetia.app.network.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfessionalApiTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until the store is either signed in or reporting an error, then fails the test with
     * that error if it is not signed in.
     */
    private fun signIn(email: String, password: String): SessionStore = SessionStore().apply {
        signIn(email, password)
        rule.eventually { isSignedIn || errorMessage != null }
        assertTrue(errorMessage ?: "not signed in", isSignedIn)
    }

    @Test
    fun createdPostAndLikeShowInTheFeed() = runBlocking {
        signIn(BEN, "ben-pass")
        ProfessionalApi.createPost("Shipping the calls screen today")
        // first throws if the new post is missing from the feed.
        val post = ProfessionalApi.listFeed().first { it.body == "Shipping the calls screen today" }
        assertEquals("u2", post.authorId)
        assertTrue(post.likes.isEmpty())
        ProfessionalApi.likePost(post.id)
        // After the like, the post's likes list holds exactly the signed-in user, u2.
        assertEquals(listOf("u2"), ProfessionalApi.listFeed().first { it.id == post.id }.likes.map { it.userId })
    }

    @Test
    fun jobsAndTheSessionCookieFollowTheSession() = runBlocking {
        val session = signIn(ANA, "ana-pass")
        assertEquals(listOf("Android Developer", "Designer"), ProfessionalApi.listJobs().map { it.title })
        // While signed in, the cookie header is "pro_session=" followed by word characters.
        assertTrue(ProfessionalApi.sessionCookieHeader()!!.matches(Regex("pro_session=\\w+")))
        session.signOut()
        // Signing out clears the cookie.
        assertNull(ProfessionalApi.sessionCookieHeader())
    }
}
