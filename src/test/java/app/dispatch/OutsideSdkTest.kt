/*
 * Robolectric tests of TaskDispatcher kinds 11 to 28 and of one unknown kind. Each works on
 * objects from bundled libraries: fragment transitions, a media cache, attribution and messaging
 * services, measurement, Firebase Flutter plugins and WebView clients. Every test builds the three
 * arguments a kind takes and runs it once. It then checks one visible effect: a field that was
 * set, a callback that was called, a log line, or the result of a TaskCompletionSource passed
 * among the arguments.
 */
package app.dispatch

import android.app.SharedElementCallback
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.*
import com.adapty.ui.internal.cache.SingleMediaHandler
import com.appsflyer.internal.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.h_2
import com.newrelic.agent.android.activity.NamedActivity
import com.newrelic.agent.android.measurement.*
import core.AppHandle
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.*
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.io.File
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import remoteconfig.ConfigClient
import signin.SignInService

@RunWith(RobolectricTestRunner::class)
class OutsideSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The name and options that kinds 22, 23 and 25 report or look up.
     */
    private val appHandle = AppHandle("main", mapOf("apiKey" to "k"))

    /** Runs [kind] on [args] and returns the result of the TaskCompletionSource among them. */
    private fun result(kind: Int, vararg args: Any?): Any? {
        // The TaskCompletionSource may be any of the three arguments, so it is found by type, and
        // single() fails the test unless exactly one is given. task.result throws when the task is
        // still pending or has failed.
        TaskDispatcher(args[0], args[1], args[2], kind).run()
        return args.filterIsInstance<TaskCompletionSource<*>>().single().task.result
    }

    private fun task() = TaskCompletionSource<Any?>()

    /**
     * Keeps the names passed to onSharedElementEnd; when it is never called, names stays null.
     */
    private class EndRecorder : SharedElementCallback() {
        var names: List<String>? = null
        override fun onSharedElementEnd(names: List<String>, elements: List<View>, snapshots: List<View>?) {
            this.names = names
        }
    }

    /**
     * A GET main-frame request for [url] with no headers; the tests only look at the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun kind11EndsTheTransitionAndCompletesTheEffect() {
        val info = f_2.a_2(f_2.Operation(f_2.Controller()))
        TaskDispatcher(FrameLayout(app), View(app), info, 11).run()
        // Passes only if kind 11 set effectComplete on the info it was given.
        assertTrue(info.effectComplete)
    }

    @Test
    fun kind12EndsSharedElementsOnTheExitingSideWhenPopping() {
        val entering = EndRecorder()
        val exiting = EndRecorder()
        TaskDispatcher(z0_2.d_2(entering), z0_2.d_2(exiting), f_2.e_2(true, mapOf("hero" to View(app))), 12).run()
        // With true given to e_2, the exiting callback receives ["hero"] and the entering one is
        // never called.
        assertEquals(listOf("hero"), exiting.names)
        assertNull(entering.names)
    }

    @Test
    fun kind13SetsTheViewsBounds() {
        // Laid out at 0,0 to 30,20, so kind 13 must copy exactly those bounds into rect.
        val view = View(app).apply { layout(0, 0, 30, 20) }
        val rect = Rect()
        TaskDispatcher(v0_2(), view, rect, 13).run()
        assertEquals(Rect(0, 0, 30, 20), rect)
    }

    @Test
    fun kind14HandsTheCachedFileOn() {
        val file = File(app.cacheDir, "media").apply { writeText("m") }
        var ready: Any? = null
        TaskDispatcher(SingleMediaHandler(file), { it: Any? -> ready = it }, { _: Any? -> fail() }, 14).run()
        // The file exists, so the first callback gets it; the second one fails the test if called.
        assertEquals(file, ready)
    }

    @Test
    fun kind15KeepsTheDeepLink() {
        val sdk = AFa1uSDK()
        TaskDispatcher(sdk, app, Intent(Intent.ACTION_VIEW, Uri.parse("app://offer/1")), 15).run()
        // The intent's data URI becomes the deep link.
        assertEquals(Uri.parse("app://offer/1"), sdk.deepLink)
    }

    @Test
    fun kind16LogsTheError() {
        TaskDispatcher(AFd1ySDK(), IllegalStateException("boom"), "send failed", 16).run()
        // The string argument is logged as the message, not the exception's "boom".
        assertEquals("send failed", ShadowLog.getLogsForTag("AppsFlyer").single().msg)
    }

    @Test
    fun kind17QueuesTheRequestThenRunsTheRunnable() {
        val sdk = AFj1rSDK()
        val holder = AFi1bSDK()
        var queuedAtRun = false
        // The Runnable checks the queue at the moment it runs, which proves the holder was queued
        // before it.
        TaskDispatcher(sdk, holder, Runnable { queuedAtRun = holder in sdk.queue }, 17).run()
        assertTrue(queuedAtRun)
    }

    @Test
    fun kind18KeepsTheMessageAndCompletesTheTaskEvenWhenHandlingThrows() {
        val service = h_2()
        // Kind 18 answers null and keeps the intent's extras, so "msg" reads back as "hi".
        assertNull(result(18, service, Intent().putExtra("msg", "hi"), task()))
        assertEquals("hi", service.messageExtras!!.getString("msg"))
        val failing = object : h_2() {
            override fun handleIntent(intent: Intent) = throw IllegalStateException("bad message")
        }
        val second = task()
        // When handleIntent throws, the failure reaches the caller, yet the task passed in is
        // already complete.
        assertTrue(runCatching { TaskDispatcher(failing, Intent(), second, 18).run() }.isFailure)
        assertTrue(second.task.isComplete)
    }

    @Test
    fun kind19FilesThePoolUnderTheActivity() {
        val engine = MeasurementEngine()
        val pool = MeasurementPool()
        TaskDispatcher(engine, NamedActivity("Main"), pool, 19).run()
        // The pool is filed under the activity's name, "Main", as the same instance.
        assertSame(pool, engine.pools["Main"])
    }

    @Test
    fun kind20SetsTheUserId() {
        val plugin = FlutterFirebaseAnalyticsPlugin()
        assertNull(result(20, plugin, "u1", task()))
        assertEquals("u1", plugin.userId)
    }

    @Test
    fun kind21AnswersWithTheSignedInUsersToken() {
        val answers = ArrayList<Any?>()
        val result = object : GeneratedAndroidFirebaseAuth.Result<Any?> {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(error: Throwable) { answers.add(error.message) }
        }
        // A user signed in under "signed" yields this token. For "nobody", kind 21 answers with an
        // error that names the app.
        val token = SignInService.signIn("signed")
        for (name in listOf("signed", "nobody")) TaskDispatcher(GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp(name), result, false, 21).run()
        assertEquals(listOf(token, "No user is signed in to nobody"), answers)
    }

    @Test
    fun kind22AnswersWithTheAppsNameAndOptions() {
        // The handle comes back as a map with its name and its options map.
        assertEquals(mapOf("name" to "main", "options" to mapOf("apiKey" to "k")), result(22, FlutterFirebaseCorePlugin(), appHandle, task()))
    }

    @Test
    fun kind23AnswersWithTheCollectionFlag() {
        // "main" is in collectionDisabled, so the flag answered for it is false.
        val plugin = FlutterFirebaseCrashlyticsPlugin().apply { collectionDisabled.add("main") }
        assertEquals(false, result(23, plugin, task(), appHandle))
    }

    @Test
    fun kind24AppliesTheSettings() {
        val client = ConfigClient()
        // Kind 24 takes the settings map first and the client second; it answers null after the
        // client's settings hold fetchTimeout 30.
        assertNull(result(24, mapOf("fetchTimeout" to 30), client, task()))
        assertEquals(30, client.settings["fetchTimeout"])
    }

    @Test
    fun kind25AnswersWithTheAppsSettings() {
        val plugin = FirebaseRemoteConfigPlugin().apply { clients["main"] = ConfigClient().apply { settings["fetchTimeout"] = 30 } }
        // The answer pairs the app's name with the settings of the client filed under that name.
        assertEquals(mapOf("appName" to "main", "settings" to mapOf("fetchTimeout" to 30)), result(25, appHandle, plugin, task()))
    }

    @Test
    fun kind26SubscribesToTheTopic() {
        val plugin = FlutterFirebaseMessagingPlugin()
        // Kind 26 answers null and adds the topic to the plugin's topics set.
        assertNull(result(26, plugin, mapOf("topic" to "news"), task()))
        assertEquals(setOf("news"), plugin.topics)
    }

    @Test
    fun kind27CancelsTheCertificateRequest() {
        var cancelled = false
        // proceed and ignore both fail the test, so kind 27 may only cancel the request.
        val request = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "example.org"
            override fun getPort() = 443
            override fun proceed(key: PrivateKey?, chain: Array<out X509Certificate>?) = fail()
            override fun ignore() = fail()
            override fun cancel() { cancelled = true }
        }
        TaskDispatcher(WebViewClientProxyApi.WebViewClientCompatImpl(), WebView(app), request, 27).run()
        assertTrue(cancelled)
    }

    @Test
    fun kind28AndTheFallbackLoadTheRequestedUrl() {
        val view = WebView(app)
        TaskDispatcher(WebViewClientProxyApi.WebViewClientCompatImpl(), view, request("https://example.org/a"), 28).run()
        assertEquals("https://example.org/a", shadowOf(view).lastLoadedUrl)
        // Kind 99 has no branch of its own; on the plain client it is expected to load the URL the
        // way kind 28 does.
        TaskDispatcher(WebViewClientProxyApi.WebViewClientImpl(), view, request("https://example.org/b"), 99).run()
        assertEquals("https://example.org/b", shadowOf(view).lastLoadedUrl)
    }
}
