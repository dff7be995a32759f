package connector

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

/** An event logged before the analytics client was initialized, waiting to be replayed. */
class QueuedEvent(val eventType: String, val eventProperties: Map<String, Any?>?, val userProperties: Map<String, Any?>?)

class UserIdentity(val userId: String?, val deviceId: String?, val userProperties: Map<String, Any>)

class EventQueue {
    val lock = Any()
    val pending: BlockingQueue<QueuedEvent> = LinkedBlockingQueue()
}

class IdentityStore {
    @Volatile
    var identity: UserIdentity? = null
        private set

    fun setIdentity(identity: UserIdentity) {
        this.identity = identity
    }
}

/** Connects the analytics client to the events queued for it and to the identity it reports. */
class EventConnector {
    val eventQueue = EventQueue()
    val identityStore = IdentityStore()
}
