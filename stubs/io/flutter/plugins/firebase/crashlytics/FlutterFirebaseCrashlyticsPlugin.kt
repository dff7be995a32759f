// Stand-in for the Flutter crash reporting plugin's Android side, which no registry serves.
package io.flutter.plugins.firebase.crashlytics

import com.google.android.gms.tasks.TaskCompletionSource
import core.AppHandle

class FlutterFirebaseCrashlyticsPlugin {
    /** Apps whose collection is turned off, by name; collection is on for all others. */
    val collectionDisabled = HashSet<String>()

    companion object {
        fun e(plugin: FlutterFirebaseCrashlyticsPlugin, completion: TaskCompletionSource<Any?>, app: AppHandle) =
            completion.setResult(app.name !in plugin.collectionDisabled)
    }
}
