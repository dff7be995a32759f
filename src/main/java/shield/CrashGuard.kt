package shield

import android.util.Log
import java.util.Collections
import java.util.IdentityHashMap

/** Blocks an owner (a class or an instance) once it has failed, so that its work is skipped after that. */
object CrashGuard {
    private val blocked = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()))

    fun report(owner: Any, t: Throwable) {
        Log.e("CrashGuard", "Blocking $owner after a failure", t)
        blocked.add(owner)
    }

    fun isBlocked(owner: Any) = owner in blocked
}
