package app.dispatch

import android.view.AttachedSurfaceControl
import android.view.SurfaceControl

/** The runnable that SurfaceSyncGroup.add runs once the root has joined; nothing further is needed then. */
class SurfaceSyncCallback(val kind: Int) : Runnable {
    override fun run() {}
}

object SurfaceControlHelper {
    fun applyOnDraw(root: AttachedSurfaceControl, transaction: SurfaceControl.Transaction) =
        root.applyTransactionOnDraw(transaction)
}
