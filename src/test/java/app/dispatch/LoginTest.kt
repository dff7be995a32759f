/*
 * Robolectric tests of TaskDispatcher login kinds 9 and 10, each given a handler, a
 * LoginCoordinator.Request and a Bundle of values. Kind 9 completes a browser login with the token
 * given, with one exchanged for a code, or with the refusal's message. Kind 10 completes a native
 * login with the exchanged token or with the request error.
 */
package app.dispatch

import android.os.Bundle
import login.BrowserLoginHandler
import login.LoginCoordinator
import login.NativeLoginHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun values(key: String, value: String) = Bundle().apply { putString(key, value) }

    @Test
    fun kind9CompletesWithTheGivenOrExchangedTokenOrTheRefusal() {
        val coordinator = LoginCoordinator()
        val handler = BrowserLoginHandler(coordinator)
        TaskDispatcher(handler, LoginCoordinator.Request(), values("access_token", "given"), 9).run()
        assertEquals("given", coordinator.token)
        TaskDispatcher(handler, LoginCoordinator.Request(), values("code", "abc"), 9).run()
        assertNotNull(coordinator.token)
        assertNull(coordinator.error)
        // The sign-in service refuses a code made only of whitespace, so the coordinator ends up
        // with no token and the refusal's message.
        TaskDispatcher(handler, LoginCoordinator.Request(), values("code", " "), 9).run()
        assertNull(coordinator.token)
        assertEquals("The authorization code is blank", coordinator.error)
    }

    @Test
    fun kind10CompletesWithTheExchangedTokenOrTheRequestError() {
        val coordinator = LoginCoordinator()
        val handler = NativeLoginHandler(coordinator)
        TaskDispatcher(handler, LoginCoordinator.Request(), values("code", "abc"), 10).run()
        assertNotNull(coordinator.token)
        TaskDispatcher(handler, LoginCoordinator.Request(), values("code", ""), 10).run()
        assertNull(coordinator.token)
        // The error takes the form "type: message (code)", built by handleResultError.
        assertEquals("OAuthException: The authorization code is blank (400)", coordinator.error)
    }
}
