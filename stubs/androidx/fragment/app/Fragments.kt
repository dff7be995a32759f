// Stand-ins for obfuscated classes of the AndroidX fragment library's transition code, which no
// registry serves under these names.
package androidx.fragment.app

import android.app.SharedElementCallback
import android.graphics.Rect
import android.view.View

class f_2 {
    class a_2(val c: Operation) {
        var effectComplete = false
    }

    class Operation(val a: Controller)

    class Controller {
        fun c(info: a_2) {
            info.effectComplete = true
        }
    }

    class e_2(val o: Boolean, val n: Map<String, View>)
}

class z0_2 {
    class d_2(val c: SharedElementCallback)
}

object p0_2 {
    fun a(entering: SharedElementCallback, exiting: SharedElementCallback, isPop: Boolean, sharedElements: Map<String, View>) =
        (if (isPop) exiting else entering).onSharedElementEnd(ArrayList(sharedElements.keys), ArrayList(sharedElements.values), null)
}

class v0_2 {
    companion object {
        fun g(view: View, rect: Rect) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
