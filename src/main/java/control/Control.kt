package control

import java.io.OutputStream

/** Keeps the results that responses deliver and tells its listener when it is updated. */
class Controller(private val listener: (Controller) -> Unit) {
    val state = State()
    var changed = false

    /** Hands this controller to its listener, then clears [changed]. */
    fun update() {
        listener(this)
        changed = false
    }

    /** A request made through this controller; [value] is the string sent with it. */
    inner class Request {
        val owner get() = this@Controller
        var value: String? = null
    }

    class State {
        val registry = Registry()
    }

    class Registry {
        val results = HashMap<String, Any>()
    }
}

/** The answer to a request: the key it is filed under and its result, which may be null. */
class Response(private val key: String, private val result: Any?) {
    fun key() = key
    fun result() = result
}

/** The callback that a response is delivered to; its handle leads to the request. */
class ResponseCallback(val handle: Any)

class Channel {
    /** Writes a channel's bytes to [stream]. */
    class Writer(val stream: OutputStream)
}
