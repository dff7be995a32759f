package util

/** Takes a result that its caller does not use. */
object ResultSink {
    fun accept(result: Any?) {}
}
