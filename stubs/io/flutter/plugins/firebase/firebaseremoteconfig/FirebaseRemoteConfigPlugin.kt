// Stand-in for the Flutter remote config plugin's Android side, which no registry serves.
package io.flutter.plugins.firebase.firebaseremoteconfig

import com.google.android.gms.tasks.TaskCompletionSource
import core.AppHandle
import remoteconfig.ConfigClient

class FirebaseRemoteConfigPlugin {
    val clients = HashMap<String, ConfigClient>()

    companion object {
        fun i(settings: Map<String, Any?>, client: ConfigClient, completion: TaskCompletionSource<Any?>) {
            client.settings.putAll(settings)
            completion.setResult(null)
        }

        fun f(app: AppHandle, plugin: FirebaseRemoteConfigPlugin, completion: TaskCompletionSource<Any?>) =
            completion.setResult(mapOf("appName" to app.name, "settings" to plugin.clients.getOrPut(app.name) { ConfigClient() }.settings))
    }
}
