package common

/** The caller's draw step, run while the root surface is in a sync group. */
fun interface SyncedDrawTask {
    fun run()
}

class ProviderFactory(val kind: Int)
