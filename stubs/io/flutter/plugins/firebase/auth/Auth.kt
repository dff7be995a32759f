// Stand-ins for the Flutter auth plugin's Android side, which no registry serves. Tokens come from
// the sign-in service stand-in.
package io.flutter.plugins.firebase.auth

import signin.SignInService

class GeneratedAndroidFirebaseAuth {
    class AuthPigeonFirebaseApp(val appName: String)

    interface Result<T> {
        fun success(result: T)
        fun error(error: Throwable)
    }
}

object FlutterFirebaseAuthUser {
    fun F(app: GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp, result: GeneratedAndroidFirebaseAuth.Result<Any?>, refresh: Boolean) {
        val token = SignInService.token(app.appName, refresh)
        if (token != null) result.success(token) else result.error(IllegalStateException("No user is signed in to ${app.appName}"))
    }
}
