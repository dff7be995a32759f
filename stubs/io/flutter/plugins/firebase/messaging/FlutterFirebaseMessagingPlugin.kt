// Stand-in for the Flutter messaging plugin's Android side, which no registry serves.
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseMessagingPlugin {
    val topics = HashSet<String>()

    companion object {
        fun p(plugin: FlutterFirebaseMessagingPlugin, arguments: Map<String, Any?>, completion: TaskCompletionSource<Any?>) {
            plugin.topics.add(arguments["topic"] as String)
            completion.setResult(null)
        }
    }
}
