package emoji

import android.content.Context
import android.net.Uri
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/** Where the emoji configuration is read from. */
class EmojiConfigSource(val context: Context)

/** Told once whether the emoji font loaded. */
interface LoadCallback {
    fun onLoaded(font: ByteArray)
    fun onFailed(t: Throwable)
}

/** Tells [callback], then shuts [executor] down. */
class ShutdownOnLoadCallback(private val callback: LoadCallback, private val executor: ExecutorService) : LoadCallback {
    override fun onLoaded(font: ByteArray) = thenShutDown { callback.onLoaded(font) }

    override fun onFailed(t: Throwable) = thenShutDown { callback.onFailed(t) }

    private fun thenShutDown(tell: () -> Unit) = try {
        tell()
    } finally {
        executor.shutdown()
    }
}

/** Reads the emoji font at [fontUri] from its provider on [executor]. */
class FontMetadataLoader(private val context: Context, private val fontUri: Uri) {
    val lock = Any()
    var executor: Executor? = null

    fun load(callback: LoadCallback) {
        synchronized(lock) { executor!! }.execute {
            runCatching { context.contentResolver.openInputStream(fontUri)!!.use { it.readBytes() } }
                .fold(callback::onLoaded, callback::onFailed)
        }
    }
}
