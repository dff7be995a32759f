package sdk

open class SdkException(message: String?) : RuntimeException(message)

/** What the service refused with: [d] the error type, [a] the message, [b] the error code. */
class RequestError(val d: String, private val message: String, val b: Int) {
    fun a() = message
}

/** A refusal from the service, carrying its [requestError]. */
class ServiceException(val requestError: RequestError) : SdkException(requestError.a())
