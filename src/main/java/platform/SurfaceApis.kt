package platform

import android.window.SurfaceSyncGroup

object SurfaceApis {
    fun newSurfaceSyncGroup() = SurfaceSyncGroup("TaskDispatcher")
}
