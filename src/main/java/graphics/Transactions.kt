package graphics

import android.view.SurfaceControl

object Transactions {
    fun create() = SurfaceControl.Transaction()
}
