/*
 * Checks two kinds of TaskDispatcher under Robolectric. Kind 7 hands a fetched config to a
 * PersonalizationCallback, and the tests read what the analytics bridge logged through ShadowLog.
 * Kind 8 loads the emoji font through EmojiConfigSource on a given executor and reports to a
 * LoadCallback. The font tests first register the FontProvider stub and put the font bytes in the
 * app's files folder, which that provider serves by name.
 */
package app.dispatch

import com.google.android.gms.fonts.FontProvider
import config.FetchedConfig
import emoji.EmojiConfigSource
import emoji.LoadCallback
import fonts.EMOJI_FONT
import fonts.FONT_AUTHORITY
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import measurement.AnalyticsBridge
import measurement.AnalyticsBridgeImpl
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import remoteconfig.PersonalizationCallback
import remoteconfig.PersonalizationTracker

@RunWith(RobolectricTestRunner::class)
class PersonalizationAndEmojiTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a FetchedConfig from the values, which map "k" to "blue" by default, and a second
     * object that maps "k" to the choice. That second object is empty when the choice is null, so
     * it has no choice for "k".
     */
    private fun config(choice: JSONObject?, values: JSONObject = JSONObject().put("k", "blue")) =
        FetchedConfig(values, if (choice == null) JSONObject() else JSONObject().put("k", choice))

    /**
     * Carries every field the first test looks for in the assignment log line: choice id c1,
     * personalization id p, arm index 2 and group g.
     */
    private val choice1 = JSONObject().put("choiceId", "c1").put("personalizationId", "p").put("armIndex", 2).put("group", "g")

    /**
     * Reads only the message text logged under the "AnalyticsBridge" tag.
     */
    private fun logged() = ShadowLog.getLogsForTag("AnalyticsBridge").map { it.msg }

    @Test
    fun kind7LogsEachNewChoiceOnce() {
        val callback = PersonalizationCallback(PersonalizationTracker { AnalyticsBridgeImpl() })
        TaskDispatcher(callback, "k", config(choice1), 7).run()
        // Two runs with the same choice id c1 must give only two lines in all: the first run logs
        // the assignment event and the _fpc event, and the second run adds nothing.
        TaskDispatcher(callback, "k", config(choice1), 7).run()
        assertEquals(2, logged().size)
        assertTrue(logged()[0], logged()[0].startsWith("fp personalization_assignment Bundle"))
        assertTrue(listOf("arm_key=k", "arm_value=blue", "personalization_id=p", "arm_index=2", "group=g").all { it in logged()[0] })
        assertTrue(logged()[1], logged()[1].startsWith("fp _fpc") && "_fpid=c1" in logged()[1])
        // A new choice id adds two more lines, even though c2 carries none of the other choice
        // fields.
        TaskDispatcher(callback, "k", config(JSONObject().put("choiceId", "c2")), 7).run()
        assertEquals(4, logged().size)
    }

    @Test
    fun kind7LogsNothingWithoutBridgeMetadataValuesOrChoice() {
        // The tracker's supplier gives no bridge here, so nothing can be logged.
        TaskDispatcher(PersonalizationCallback(PersonalizationTracker { null }), "k", config(choice1), 7).run()
        val callback = PersonalizationCallback(PersonalizationTracker { AnalyticsBridgeImpl() })
        TaskDispatcher(callback, "k", config(null), 7).run()
        // The values object is empty, so "k" has no arm value even though a choice is present.
        TaskDispatcher(callback, "k", config(choice1, JSONObject()), 7).run()
        // This choice has no choiceId.
        TaskDispatcher(callback, "k", config(JSONObject().put("armIndex", 1)), 7).run()
        assertEquals(emptyList<String>(), logged())
        // None of the skipped cases is recorded as logged, so a later valid run with the same ids
        // would still log.
        assertEquals(emptyMap<String, String>(), callback.tracker.loggedChoiceIds)
    }

    /** Runs kind 8 and returns what the callback was told (the font, or the failure) and on which thread. */
    private fun loadEmojiFont(executor: ThreadPoolExecutor): Pair<Any, Thread> {
        // The callback may run on the executor's thread, so its reports go through a blocking
        // queue.
        val told = LinkedBlockingQueue<Pair<Any, Thread>>()
        val callback = object : LoadCallback {
            override fun onLoaded(font: ByteArray) = told.put(font to Thread.currentThread())
            override fun onFailed(t: Throwable) = told.put(t to Thread.currentThread())
        }
        TaskDispatcher(EmojiConfigSource(app), callback, executor, 8).run()
        // awaitTermination returns true only after the executor has been shut down and its tasks
        // have ended. The test never calls shutdown, so the kind-8 task must do it; otherwise this
        // waits five seconds and fails.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // single() throws unless the callback was told exactly once.
        return told.single()
    }

    /**
     * Uses one worker thread and an unbounded queue.
     */
    private fun executor() = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())

    @Test
    fun kind8LoadsTheFontFromTheProviderOnTheExecutor() {
        Robolectric.setupContentProvider(FontProvider::class.java, FONT_AUTHORITY)
        File(app.filesDir, EMOJI_FONT).writeBytes(byteArrayOf(7, 8, 9))
        val (font, thread) = loadEmojiFont(executor())
        assertArrayEquals(byteArrayOf(7, 8, 9), font as ByteArray)
        // The callback ran on the executor's worker, not on the test thread.
        assertNotEquals(Thread.currentThread(), thread)
    }

    @Test
    fun kind8ReportsAMissingProvider() {
        // No provider is registered here, so loading fails with this message.
        val (failure, _) = loadEmojiFont(executor())
        assertEquals("EmojiCompat font provider not available on this device.", (failure as Throwable).message)
    }
}
