// Stand-in for the Flutter core plugin's Android side, which no registry serves.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import core.AppHandle

class FlutterFirebaseCorePlugin {
    companion object {
        fun n(plugin: FlutterFirebaseCorePlugin, app: AppHandle, completion: TaskCompletionSource<Any?>) =
            completion.setResult(mapOf("name" to app.name, "options" to app.options))
    }
}
