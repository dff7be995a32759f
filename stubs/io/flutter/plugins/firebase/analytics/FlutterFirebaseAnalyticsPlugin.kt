// Stand-in for the Flutter analytics plugin's Android side, which no registry serves.
package io.flutter.plugins.firebase.analytics

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseAnalyticsPlugin {
    var userId: String? = null

    companion object {
        fun d(plugin: FlutterFirebaseAnalyticsPlugin, userId: String, completion: TaskCompletionSource<Any?>) {
            plugin.userId = userId
            completion.setResult(null)
        }
    }
}
