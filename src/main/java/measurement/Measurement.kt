package measurement

import android.os.Bundle
import android.util.Log

interface AnalyticsBridge {
    fun logEvent(origin: String, name: String, params: Bundle)
}

/** Hands each event to the Android log: the analytics backend that would receive it is not in this program. */
class AnalyticsBridgeImpl : AnalyticsBridge {
    override fun logEvent(origin: String, name: String, params: Bundle) {
        Log.i("AnalyticsBridge", "$origin $name $params")
    }
}
