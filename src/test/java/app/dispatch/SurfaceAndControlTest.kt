/*
 * Checks kinds 0, 4 and 5 of TaskDispatcher. Kind 0 opens a sync group in SurfaceSyncState and
 * then draws, but only for a view attached to a shown activity. Kind 4 passes a Response through a
 * ResponseCallback to a Controller's request. Kind 5 writes a byte array to a Channel.Writer.
 */
package app.dispatch

import android.app.Activity
import android.view.SurfaceView
import common.SyncedDrawTask
import control.Channel
import control.Controller
import control.Response
import control.ResponseCallback
import events.Handle
import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import surface.SurfaceSyncState

@RunWith(RobolectricTestRunner::class)
class SurfaceAndControlTest {
    @Test
    fun kind0DrawsWithTheShownRootInANewSyncGroup() {
        // setup() runs the activity through create, start and resume, so the content view set next
        // is attached to a window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SurfaceView(activity)
        activity.setContentView(view)
        val state = SurfaceSyncState()
        // Records the group seen at draw time, to prove the group exists before the draw runs.
        var groupAtDraw: Any? = null
        TaskDispatcher(state, view, SyncedDrawTask { groupAtDraw = state.syncGroup }, 0).run()
        assertNotNull(state.syncGroup)
        assertEquals(state.syncGroup, groupAtDraw)
    }

    @Test
    fun kind0LeavesADetachedViewAlone() {
        // The view is never set as content, so it stays detached.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val state = SurfaceSyncState()
        var drawn = false
        TaskDispatcher(state, SurfaceView(activity), SyncedDrawTask { drawn = true }, 0).run()
        assertNull(state.syncGroup)
        assertFalse(drawn)
    }

    @Test
    fun kind4FilesTheResultAndUpdatesTheController() {
        val changedAtUpdate = ArrayList<Boolean>()
        // Records the controller's changed flag at each update call.
        val controller = Controller { changedAtUpdate.add(it.changed) }
        val request = controller.Request()
        TaskDispatcher(ResponseCallback(Handle(request)), "sent", Response("k", 42), 4).run()
        assertEquals("sent", request.value)
        assertEquals(42, controller.state.registry.results["k"])
        // A null result value is not filed under its key, but the request value is still replaced.
        TaskDispatcher(ResponseCallback(Handle(request)), "again", Response("none", null), 4).run()
        assertEquals("again", request.value)
        assertFalse("none" in controller.state.registry.results)
        // The first update sees a change and the second sees none, and the flag ends cleared.
        assertEquals(listOf(true, false), changedAtUpdate)
        assertFalse(controller.changed)
    }

    @Test
    fun kind5WritesTheBytes() {
        val out = ByteArrayOutputStream()
        // Kind 5 needs no third argument.
        TaskDispatcher(Channel.Writer(out), byteArrayOf(1, 2, 3), null, 5).run()
        assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
    }
}
