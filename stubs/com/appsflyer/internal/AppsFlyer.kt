// Stand-ins for obfuscated classes of the attribution SDK, which no registry serves under these names.
package com.appsflyer.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

class AFa1uSDK {
    var deepLink: Uri? = null

    companion object {
        fun b(instance: AFa1uSDK, context: Context, intent: Intent) {
            instance.deepLink = intent.data
        }
    }
}

class AFd1ySDK {
    companion object {
        fun a(instance: AFd1ySDK, error: Throwable, message: String) {
            Log.e("AppsFlyer", message, error)
        }
    }
}

/** A request holder. */
class AFi1bSDK

class AFj1rSDK {
    val queue = ArrayList<AFi1bSDK>()

    companion object {
        fun e(instance: AFj1rSDK, holder: AFi1bSDK, runnable: Runnable) {
            instance.queue.add(holder)
            runnable.run()
        }
    }
}
