/*
 * Robolectric tests of TaskDispatcher kind 6, which receives a client, a user id and the same
 * client again. They check four things: a new client gets set up and replays the events queued
 * before it started; stored values are restored when no user id is given; a client already
 * initialized is left alone; and a failed write recreates the store with the client's ids.
 */
package app.dispatch

import analytics.AnalyticsClient
import android.app.Activity
import connector.QueuedEvent
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The argument order is client, user id, client.
     */
    private fun start(client: AnalyticsClient, userId: String?) = TaskDispatcher(client, userId, client, 6).run()

    private fun resumeAnActivity() = Robolectric.buildActivity(Activity::class.java).setup()

    @Test
    fun kind6StartsANewClientAndReplaysItsQueue() {
        val client = AnalyticsClient(app, "main", trackForeground = true)
        // Queued before start, so the replay must keep both their order and their properties.
        client.eventConnector.eventQueue.pending.addAll(listOf(QueuedEvent("open", mapOf("a" to 1), null), QueuedEvent("tap", null, null)))
        val before = System.currentTimeMillis()
        start(client, "u1")
        assertTrue(client.initialized)
        assertNotNull(client.httpClient)
        assertNotNull(client.uploadScheduler)
        assertEquals("u1", client.userId)
        // A second client with the same instance name opens the same database file. Its
        // initializeDeviceId therefore reads the id that kind 6 stored rather than making a new
        // one.
        assertEquals(client.deviceId, AnalyticsClient(app, "main").initializeDeviceId())
        assertEquals("u1", client.eventConnector.identityStore.identity!!.userId)
        assertFalse(client.optOut)
        // Rows are read by autoincrement id, which is the order they were inserted.
        val events = client.store.readableDatabase.rawQuery("SELECT event FROM events ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }.toList()
        }
        assertEquals(listOf("open", "tap"), events.map { it.getString("event_type") })
        assertEquals(1, events[0].getJSONObject("event_properties").getInt("a"))
        assertTrue(events.all { it.getLong("timestamp") >= before && it.getString("user_id") == "u1" })
        // Two replayed events, numbered from 1, leave the counter at 2.
        assertEquals(2L, client.sequenceNumber)
        resumeAnActivity()
        // With trackForeground on, the resume moves sessionId to a time after the test began.
        assertTrue(client.sessionId >= before)
    }

    @Test
    fun kind6RestoresStoredValuesWhenNoUserIdIsGiven() {
        val client = AnalyticsClient(app, "restored")
        // These are Longs, so they go to long_store, while the user id goes to store as text.
        client.store.putValue("user_id", "stored")
        client.store.putValue("opt_out", 1L)
        client.store.putValue("previous_session_id", 5L)
        client.store.putValue("sequence_number", 7L)
        start(client, null)
        assertEquals("stored", client.userId)
        // The identity reports the user id that was passed in (null here), even though the client
        // took the stored one.
        assertNull(client.eventConnector.identityStore.identity!!.userId)
        assertTrue(client.optOut)
        assertEquals(7L, client.sequenceNumber)
        resumeAnActivity()
        // Without foreground tracking, the session id restored from previous_session_id is still
        // there after a resume.
        assertEquals(5L, client.sessionId)
    }

    @Test
    fun kind6LeavesAnInitializedClientAlone() {
        val client = AnalyticsClient(app, "done").apply { initialized = true }
        start(client, "u1")
        assertNull(client.httpClient)
        assertNull(client.userId)
    }

    @Test
    fun aFailedWriteRecreatesTheStoreWithTheClientsIds() {
        val client = AnalyticsClient(app, "reset")
        start(client, "u1")
        // Dropping long_store makes the next Long write throw SQLiteException inside write, which
        // recreates the database.
        client.store.writableDatabase.execSQL("DROP TABLE long_store")
        client.store.putValue("opt_out", 1L)
        // Reading these goes through the recreated file, so the ids must have been written back
        // after the reset.
        assertEquals(client.deviceId, client.store.getValue("store", "device_id"))
        assertEquals("u1", client.store.getValue("store", "user_id"))
        // No other value carries over: sequence_number reads as missing, and the failed opt_out
        // write is not retried.
        assertEquals(-1L, client.readLong(-1L, "sequence_number"))
    }
}
