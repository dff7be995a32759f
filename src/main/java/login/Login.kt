package login

import android.os.Bundle
import sdk.RequestError
import sdk.ServiceException
import signin.SignInRefused
import signin.SignInService

/** Receives the outcome of a login: the access token, or the error. */
class LoginCoordinator {
    var token: String? = null
    var error: String? = null

    fun complete(token: String?, error: String?) {
        this.token = token
        this.error = error
    }

    class Request
}

open class LoginHandler(val coordinator: LoginCoordinator) {
    /** Trades an authorization `code` in [values] for an `access_token` at the sign-in service. */
    fun processCodeExchange(request: LoginCoordinator.Request, values: Bundle) {
        val code = values.getString("code") ?: return
        try {
            values.putString("access_token", SignInService.exchangeCode(code))
        } catch (e: SignInRefused) {
            throw ServiceException(RequestError(e.type, e.message!!, e.code))
        }
    }
}

/** Completes a login that came back from the browser. */
class BrowserLoginHandler(coordinator: LoginCoordinator) : LoginHandler(coordinator) {
    fun onComplete(request: LoginCoordinator.Request, values: Bundle?, error: Exception?) =
        coordinator.complete(values?.getString("access_token"), error?.message)
}

/** Completes a login that came back from the native app. */
class NativeLoginHandler(coordinator: LoginCoordinator) : LoginHandler(coordinator) {
    fun handleResultOk(request: LoginCoordinator.Request, extras: Bundle) =
        coordinator.complete(extras.getString("access_token"), null)

    fun handleResultError(request: LoginCoordinator.Request, type: String?, message: String?, code: String?) =
        coordinator.complete(null, "$type: $message ($code)")
}
