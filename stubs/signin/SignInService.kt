// Stand-in for the remote sign-in service, which cannot be reached from here: it issues random
// access tokens for authorization codes and for signed-in accounts, and refuses a blank code.
package signin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInRefused(val type: String, message: String, val code: Int) : Exception(message)

object SignInService {
    private val accounts = ConcurrentHashMap<String, String>()

    fun exchangeCode(code: String): String {
        if (code.isBlank()) throw SignInRefused("OAuthException", "The authorization code is blank", 400)
        return UUID.randomUUID().toString()
    }

    fun signIn(account: String) = UUID.randomUUID().toString().also { accounts[account] = it }

    /** The token of a signed-in [account] (a new one when [refresh]), or null when it is not signed in. */
    fun token(account: String, refresh: Boolean) = accounts[account]?.let { if (refresh) signIn(account) else it }
}
