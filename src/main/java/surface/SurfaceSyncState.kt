package surface

import android.window.SurfaceSyncGroup

/** Holds the sync group that a surface sync job created. */
class SurfaceSyncState {
    var syncGroup: SurfaceSyncGroup? = null
}
