/*
 * Runs one of about thirty deferred jobs, chosen by the integer kind given at construction, on
 * three untyped arguments that each branch casts to the types it expects. Because every branch
 * casts its arguments first, a kind paired with the wrong argument types fails with a
 * ClassCastException before any work is done. Kinds 0 to 10 hold their own logic: surface syncing,
 * billing queries done through reflection, controller updates, stream writes, analytics start-up,
 * personalization logging, emoji font loading and login completion. Most of the remaining kinds
 * pass their three arguments unchanged to a static method of the owning type. Any kind above 28
 * falls through to the last branch.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.window.SurfaceSyncGroup

import androidx.fragment.app.p0_2
import androidx.fragment.app.v0_2
import androidx.fragment.app.z0_2

import analytics.AnalyticsClient
import analytics.DeviceDetails
import analytics.ForegroundListener
import analytics.LifecycleMonitor
import analytics.RequestClient
import analytics.StorageAllocationException
import analytics.StoreResetListener
import analytics.UploadScheduler

import bundles.Bundles

import com.adapty.ui.internal.cache.SingleMediaHandler
import com.appsflyer.internal.AFa1uSDK
import com.appsflyer.internal.AFd1ySDK
import com.appsflyer.internal.AFi1bSDK
import com.appsflyer.internal.AFj1rSDK
import com.google.android.gms.tasks.TaskCompletionSource
import com.newrelic.agent.android.activity.NamedActivity
import com.newrelic.agent.android.measurement.MeasurementEngine
import com.newrelic.agent.android.measurement.MeasurementPool

import common.ProviderFactory
import common.SyncedDrawTask

import config.FetchedConfig

import connector.QueuedEvent
import connector.UserIdentity

import control.Channel
import control.Controller
import control.Response
import control.ResponseCallback

import core.AppHandle

import emoji.EmojiConfigSource
import emoji.LoadCallback
import emoji.ShutdownOnLoadCallback

import events.Handle

import fonts.FontConfigFactory

import iap.BillingLibraryVersion
import iap.BillingWrapper
import iap.ParamsQueryBillingClient
import iap.ProductType
import iap.PurchaseLogging
import iap.PurchaseQueryTask
import iap.ReflectionUtils
import iap.StringQueryBillingClient

import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi

import java.lang.reflect.Proxy
import java.util.concurrent.ThreadPoolExecutor

import kotlin.jvm.internal.Ref

import login.BrowserLoginHandler
import login.LoginCoordinator
import login.NativeLoginHandler

import network.CallConfig

import org.json.JSONObject

import remoteconfig.ConfigClient
import remoteconfig.PersonalizationCallback

import sdk.SdkException
import sdk.ServiceException

import shield.CrashGuard

import surface.SurfaceSyncState

/**
 * Runnable that performs one of several deferred tasks, chosen by [kind],
 * on the three arguments captured at construction.
 */
class TaskDispatcher(val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?, val kind: Int) : Runnable {

    /**
     * The unchecked casts are to generic types, such as the lambda callbacks and
     * TaskCompletionSource<Any?>, whose type arguments cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any value outside 0..28, negative values included, takes the else branch, which expects
        // a WebViewClientImpl, a WebView and a WebResourceRequest.
        when (kind) {
            0 -> {
                val syncState = firstArg as SurfaceSyncState
                val surfaceView = secondArg as SurfaceView
                val drawTask = thirdArg as SyncedDrawTask
                // Without a root surface control there is nothing to sync, so the job returns
                // before a group is created. In that case the holder's syncGroup is left untouched
                // and the draw task never runs.
                val reparentedRoot = surfaceView.rootSurfaceControl ?: return

                // Join the root surface into a sync group before running the draw task.
                val syncGroup = SurfaceSyncGroup("TaskDispatcher")
                syncState.syncGroup = syncGroup
                // The root is added to the group before the draw task runs, so the frame that
                // drawTask.run() produces is drawn while the surface is already part of the group.
                syncGroup.add(reparentedRoot) {}
                drawTask.run()
                // A fresh transaction is applied on the root's next draw, and this happens only
                // after the task has run.
                reparentedRoot.applyTransactionOnDraw(SurfaceControl.Transaction())
            }

            1 -> {
                // The client is read from the ObjectRef when the job runs rather than when it is
                // built, so the value used is whatever was stored in the ref by then.
                val billingClientRef = firstArg as Ref.ObjectRef<*>
                val billingClientVersion = secondArg as BillingLibraryVersion
                val appContext = thirdArg as Context
                // When CrashGuard blocks PurchaseLogging, the subscription query is skipped.
                // Otherwise any Throwable, including a failed cast of the ref's element, is
                // reported instead of thrown.
                if (!CrashGuard.isBlocked(PurchaseLogging::class.java)) {
                    try {
                        (billingClientRef.element as BillingWrapper).queryPurchases(
                            ProductType.SUBS,
                            PurchaseQueryTask(billingClientVersion, appContext, ProductType.SUBS.ordinal)
                        )
                    }
                    catch (t: Throwable) {
                        CrashGuard.report(PurchaseLogging::class.java, t)
                    }
                }
            }

            2 -> {
                val queryClient = firstArg as StringQueryBillingClient
                val listenerClazz = queryClient.listenerClass
                val productType = secondArg as ProductType
                val listener = thirdArg as Runnable
                if (!CrashGuard.isBlocked(StringQueryBillingClient::class.java)) {
                    try {
                        // newProxyInstance creates an object that implements listenerClazz and
                        // sends every interface call to HistoryResponseHandler, which holds the
                        // product type and the runnable. The proxy uses the listener class's own
                        // loader so that the interface resolves.
                        val listenerProxy = Proxy.newProxyInstance(listenerClazz.classLoader, arrayOf(listenerClazz), queryClient.HistoryResponseHandler(productType, listener))
                        val clazz = queryClient.billingClientClass
                        val queryMethod = queryClient.queryMethod
                        // There are two guards: the class-level check above, and this per-instance
                        // one. If the instance is blocked, or reading billingClient throws, the
                        // receiver becomes null and the reflective call is still attempted with
                        // it.
                        val receiver = if (CrashGuard.isBlocked(queryClient)) {
                            null
                        }
                        else {
                            try {
                                queryClient.billingClient
                            }
                            catch (t: Throwable) {
                                CrashGuard.report(queryClient, t)
                                null
                            }
                        }
                        // Passes the product type string and then the listener proxy to
                        // queryMethod on the client.
                        ReflectionUtils.invokeMethod(clazz, queryMethod, receiver, productType.type, listenerProxy)
                    }
                    catch (t: Throwable) {
                        // Failures while building the proxy or invoking the method are reported
                        // against the StringQueryBillingClient class, not the instance.
                        CrashGuard.report(StringQueryBillingClient::class.java, t)
                    }
                }
            }

            // This follows the same flow as kind 2 with two differences: the query takes a
            // parameters object built by reflection instead of a type string, and the handler
            // receives its two values packed into one array.
            3 -> {
                val queryClient = firstArg as ParamsQueryBillingClient
                val listenerClazz = queryClient.listenerClass
                val productType = secondArg as ProductType
                val listener = thirdArg as Runnable
                if (!CrashGuard.isBlocked(ParamsQueryBillingClient::class.java)) {
                    try {
                        val listenerProxy = Proxy.newProxyInstance(listenerClazz.classLoader, arrayOf(listenerClazz), queryClient.HistoryResponseHandler(arrayOf(productType, listener)))
                        val clazz = queryClient.billingClientClass
                        val queryMethod = queryClient.queryMethod
                        val receiver = if (CrashGuard.isBlocked(queryClient)) {
                            null
                        }
                        else {
                            try {
                                queryClient.billingClient
                            }
                            catch (t: Throwable) {
                                CrashGuard.report(queryClient, t)
                                null
                            }
                        }
                        val builderClass = queryClient.paramsBuilderClass
                        // If any of the three builder steps throws, the failure is reported
                        // against this client and the parameters passed on are null.
                        val params = if (CrashGuard.isBlocked(queryClient)) {
                            null
                        }
                        else {
                            try {
                                // Build the query parameters: newBuilder(), setProductType(type), build().
                                val builder = ReflectionUtils.invokeMethod(queryClient.paramsClass, queryClient.newBuilderMethod, null)
                                val typedBuilder = ReflectionUtils.invokeMethod(builderClass, queryClient.setProductTypeMethod, builder, productType.type)
                                ReflectionUtils.invokeMethod(builderClass, queryClient.buildMethod, typedBuilder)
                            }
                            catch (t: Throwable) {
                                CrashGuard.report(queryClient, t)
                                null
                            }
                        }
                        // The receiver and the parameters may each be null after a reported
                        // failure. The call is still made, and anything it throws is caught below.
                        ReflectionUtils.invokeMethod(clazz, queryMethod, receiver, params, listenerProxy)
                    }
                    catch (t: Throwable) {
                        CrashGuard.report(ParamsQueryBillingClient::class.java, t)
                    }
                }
            }

            4 -> {
                val holder = firstArg as ResponseCallback
                val value = secondArg as String
                val response = thirdArg as Response
                // The request is reached through the callback's handle, and its owner is the
                // controller that gets updated.
                val request = (holder.handle as Handle).value as Controller.Request
                val controller = request.owner
                // The string is stored on the request before update runs, so update sees it even
                // when the response carries no result.
                request.value = value
                val result = response.result()
                // A null result leaves the registry and the changed flag alone, but update still
                // runs.
                if (result != null) {
                    val state = controller.state
                    val key = response.key()
                    state.registry.results.put(key, result)
                    controller.changed = true
                }
                controller.update()
            }

            5 -> {
                val writer = firstArg as Channel.Writer
                val data = secondArg as ByteArray
                // Only Exception subclasses are swallowed here; an Error thrown by the write still
                // propagates out of run.
                try {
                    writer.stream.write(data)
                }
                catch (e: Exception) {
                    // Write failures are dropped.
                }
            }

            6 -> {
                val amplitude = firstArg as AnalyticsClient
                val userId = secondArg as String?
                val client = thirdArg as AnalyticsClient
                // The initialized flag is set only as the very last step. A run that throws
                // partway through therefore leaves it false, and a later run starts over from the
                // beginning.
                if (!amplitude.initialized) {
                    try {
                        // build configuration object
                        val provider = ProviderFactory(12)
                        val configuration = CallConfig()
                        configuration.options = CallConfig.DEFAULT_OPTIONS
                        configuration.provider = provider
                        amplitude.httpClient = RequestClient(configuration)
                        // The foreground listener is registered only when trackForeground is set.
                        if (amplitude.trackForeground) {
                            LifecycleMonitor.getInstance().register(ForegroundListener(amplitude), amplitude.lifecycleTarget)
                        }
                        amplitude.deviceInfo = DeviceDetails(amplitude.context, amplitude.instanceName, amplitude.trackingOptions.isEnabled("adid"))
                        amplitude.deviceId = amplitude.initializeDeviceId()
                        // Initialize identity
                        if (userId != null) {
                            client.userId = userId
                            amplitude.store.putValue("user_id", userId)
                        }
                        else {
                            val store = amplitude.store
                            client.userId = synchronized(store) {
                                store.getValue("store", "user_id") as String?
                            }
                        }

                        // Replay events queued before initialization
                        val buffer = amplitude.eventConnector.eventQueue
                        // The queue is drained into a local list under its lock, so the lock is
                        // not held while the events are being logged.
                        val bufferList = synchronized(buffer.lock) {
                            ArrayList<Any?>().also { buffer.pending.drainTo(it) }
                        }
                        for (event in bufferList) {
                            event as QueuedEvent
                            // Each replayed event is stamped with the current time at replay, not
                            // with the time it was queued.
                            amplitude.logEvent(
                                event.eventType,
                                com.bumptech.glide.f_2.y(event.eventProperties),
                                com.bumptech.glide.f_2.y(event.userProperties),
                                null, null, System.currentTimeMillis(), false
                            )
                        }

                        // The identity takes the userId argument, which is null when the id was
                        // restored from the store rather than passed in.
                        amplitude.eventConnector.identityStore.setIdentity(UserIdentity(userId, amplitude.deviceId, HashMap<String, Any>()))

                        amplitude.deviceInfo.prefetch()

                        // load the opt out value
                        val store = amplitude.store
                        val optOut = synchronized(store) {
                            store.getValue("long_store", "opt_out") as Long?
                        }
                        // Opt-out is true only for a stored value of exactly 1; a null or any
                        // other number means not opted out.
                        amplitude.optOut = optOut != null && optOut == 1L

                        // initialize event IDs
                        val previousSessionId = amplitude.readLong(-1L, "previous_session_id")
                        amplitude.previousSessionId = previousSessionId
                        if (previousSessionId >= 0L) {
                            amplitude.sessionId = previousSessionId
                        }
                        // The sequence number defaults to 0 when absent, while the event, identify
                        // and time markers default to -1.
                        amplitude.sequenceNumber = amplitude.readLong(0L, "sequence_number")
                        amplitude.lastEventId = amplitude.readLong(-1L, "last_event_id")
                        amplitude.lastIdentifyId = amplitude.readLong(-1L, "last_identify_id")
                        amplitude.lastEventTime = amplitude.readLong(-1L, "last_event_time")

                        amplitude.store.resetListener = StoreResetListener(amplitude, client)

                        // initialize other dependencies
                        amplitude.uploadScheduler = UploadScheduler(amplitude.store, amplitude.uploadConfig, amplitude.uploadExecutor, amplitude)

                        // mark complete
                        amplitude.initialized = true
                    }
                    catch (e: StorageAllocationException) {
                        // Only a StorageAllocationException is handled here. It is logged, apiKey
                        // on client is cleared and initialized stays false; any other exception
                        // leaves run uncaught.
                        val errorMessage = "Failed to initialize Amplitude SDK due to: " + e.message
                        Log.e("H4.m", errorMessage)
                        client.apiKey = null
                    }
                }
            }

            7 -> {
                val personalizationCallback = firstArg as PersonalizationCallback
                val experimentKey = secondArg as String
                val configModel = thirdArg as FetchedConfig
                val tracker = personalizationCallback.tracker
                // Without an analytics connector nothing can be logged, so the job ends before it
                // touches the dedupe map.
                val analyticsConnector = tracker.analyticsProvider.get() ?: return
                val metadata = configModel.personalizationMetadata
                // The job ends on empty metadata or empty values. It also ends when the key has no
                // JSON object in the metadata, since optJSONObject returns null, or when choiceId
                // is missing, since optString returns an empty string.
                if (metadata.length() < 1) {
                    return
                }
                val armValuesObj: JSONObject = configModel.values
                if (armValuesObj.length() < 1) {
                    return
                }
                val experimentObj = metadata.optJSONObject(experimentKey) ?: return
                val choiceId = experimentObj.optString("choiceId")
                if (choiceId.isEmpty()) {
                    return
                }
                // The check and the put share one lock, so two concurrent runs with the same key
                // and choice log it only once.
                synchronized(tracker.loggedChoiceIds) {
                    // This choice was already logged for the key.
                    if (choiceId == tracker.loggedChoiceIds.get(experimentKey)) {
                        return
                    }

                    // The choice is recorded before logging. A later run with a different choiceId
                    // for the same key logs again, while a repeat of the same choiceId is skipped.
                    tracker.loggedChoiceIds.put(experimentKey, choiceId)
                }

                val firebaseEventData = Bundles.of("arm_key", experimentKey)
                firebaseEventData.putString("arm_value", armValuesObj.optString(experimentKey))
                firebaseEventData.putString("personalization_id", experimentObj.optString("personalizationId"))
                // armIndex falls back to -1 when it is absent or not numeric.
                firebaseEventData.putInt("arm_index", experimentObj.optInt("armIndex", -1))
                firebaseEventData.putString("group", experimentObj.optString("group"))
                // Two events are logged under origin "fp": first the assignment details, then one
                // that carries only the choice id.
                analyticsConnector.logEvent("fp", "personalization_assignment", firebaseEventData)

                val firebaseExposureData = Bundle()
                firebaseExposureData.putString("_fpid", choiceId)

                analyticsConnector.logEvent("fp", "_fpc", firebaseExposureData)
            }

            8 -> {
                initEmojiCompat()
            }

            9 -> {
                val loginHandler = firstArg as BrowserLoginHandler
                val request = secondArg as LoginCoordinator.Request
                val values = thirdArg as Bundle
                try {
                    // processCodeExchange must succeed before completion is reported. onComplete
                    // then gets either the values or the SdkException, never both, and other
                    // exception types propagate.
                    loginHandler.processCodeExchange(request, values)
                    loginHandler.onComplete(request, values, null)
                } catch (exc: SdkException) {
                    loginHandler.onComplete(request, null, exc)
                }
            }

            10 -> {
                val loginHandler = firstArg as NativeLoginHandler
                val request = secondArg as LoginCoordinator.Request
                val extras = thirdArg as Bundle
                try {
                    loginHandler.processCodeExchange(request, extras)
                    loginHandler.handleResultOk(request, extras)
                } catch (e: ServiceException) {
                    val requestError = e.requestError
                    loginHandler.handleResultError(request, requestError.d, requestError.a(), requestError.b.toString())
                } catch (exc: SdkException) {
                    loginHandler.handleResultError(request, null, exc.message, null)
                }
            }

            11 -> {
                val container = firstArg as ViewGroup
                val v = secondArg as View
                val seekBackTransitionInfo = thirdArg as androidx.fragment.app.f_2.a_2
                // endViewTransition runs first, releasing the view from the container's transition
                // set before the info object is passed on.
                container.endViewTransition(v)
                seekBackTransitionInfo.c.a.c(seekBackTransitionInfo)
            }

            12 -> {
                val newFragmentInfo = firstArg as z0_2.d_2
                val fragmentInfo = secondArg as z0_2.d_2
                val entry = thirdArg as androidx.fragment.app.f_2.e_2
                p0_2.a(newFragmentInfo.c, fragmentInfo.c, entry.o, entry.n)
            }

            13 -> {
                val fragmentTransition = firstArg as v0_2
                val view = secondArg as View
                val epicenterRect = thirdArg as Rect
                v0_2.g(view, epicenterRect)
            }

            // From here on, each kind only passes its cast arguments to a static method of the
            // owning class. The order of the constructor arguments must therefore match that
            // method's parameter order, which differs between kinds; kinds 22 and 23, for example,
            // put the TaskCompletionSource in different positions.
            14 -> {
                val mediaHandler = firstArg as SingleMediaHandler
                val firstCallback = secondArg as (Any?) -> Unit
                val secondCallback = thirdArg as (Any?) -> Unit
                SingleMediaHandler.a(mediaHandler, firstCallback, secondCallback)
            }

            15 -> {
                val appsFlyerInstance = firstArg as AFa1uSDK
                val context = secondArg as Context
                val deepLinkIntent = thirdArg as Intent
                AFa1uSDK.b(appsFlyerInstance, context, deepLinkIntent)
            }

            16 -> {
                val appsFlyerInstance = firstArg as AFd1ySDK
                val err = secondArg as Throwable
                val message = thirdArg as String
                AFd1ySDK.a(appsFlyerInstance, err, message)
            }

            17 -> {
                val appsFlyerInstance = firstArg as AFj1rSDK
                val requestHolder = secondArg as AFi1bSDK
                val outboundRequestRunnable = thirdArg as Runnable
                AFj1rSDK.e(appsFlyerInstance, requestHolder, outboundRequestRunnable)
            }

            18 -> {
                val service = firstArg as com.google.firebase.messaging.h_2
                val intent = secondArg as Intent
                // setResult sits in finally, so the task completes even when handleIntent throws,
                // and anyone waiting on it is released. The exception still propagates out of run.
                val completion = thirdArg as TaskCompletionSource<Any?>
                try {
                    service.handleIntent(intent)
                } finally {
                    completion.setResult(null)
                }
            }

            19 -> {
                val engine = firstArg as MeasurementEngine
                val classObject = secondArg as NamedActivity
                val pool = thirdArg as MeasurementPool
                MeasurementEngine.a(engine, classObject, pool)
            }

            20 -> {
                val plugin = firstArg as FlutterFirebaseAnalyticsPlugin
                val methodName = secondArg as String
                val taskProperty = thirdArg as TaskCompletionSource<Any?>
                FlutterFirebaseAnalyticsPlugin.d(plugin, methodName, taskProperty)
            }

            21 -> {
                val app = firstArg as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp
                val callback = secondArg as GeneratedAndroidFirebaseAuth.Result<Any?>
                val refreshTokens = thirdArg as Boolean
                FlutterFirebaseAuthUser.F(app, callback, refreshTokens)
            }

            22 -> {
                val plugin = firstArg as FlutterFirebaseCorePlugin
                val app = secondArg as AppHandle
                val taskCompletionSource = thirdArg as TaskCompletionSource<Any?>
                FlutterFirebaseCorePlugin.n(plugin, app, taskCompletionSource)
            }

            23 -> {
                val plugin = firstArg as FlutterFirebaseCrashlyticsPlugin
                val taskCompletionSource = secondArg as TaskCompletionSource<Any?>
                val app = thirdArg as AppHandle
                FlutterFirebaseCrashlyticsPlugin.e(plugin, taskCompletionSource, app)
            }

            24 -> {
                // The settings map comes first here and the client second; kind 25 instead starts
                // with the app handle and then the plugin.
                val settingsMap = firstArg as Map<String, Any?>
                val configClient = secondArg as ConfigClient
                val taskCompletionSource = thirdArg as TaskCompletionSource<Any?>
                FirebaseRemoteConfigPlugin.i(settingsMap, configClient, taskCompletionSource)
            }

            25 -> {
                val app = firstArg as AppHandle
                val plugin = secondArg as FirebaseRemoteConfigPlugin
                val promise = thirdArg as TaskCompletionSource<Any?>
                FirebaseRemoteConfigPlugin.f(app, plugin, promise)
            }

            26 -> {
                val plugin = firstArg as FlutterFirebaseMessagingPlugin
                val arguments = secondArg as Map<String, Any?>
                val promise = thirdArg as TaskCompletionSource<Any?>
                FlutterFirebaseMessagingPlugin.p(plugin, arguments, promise)
            }

            // Kinds 27, 28 and the fallback differ by client type. The first two cast to
            // WebViewClientCompatImpl and the fallback to WebViewClientImpl, and only kind 27
            // carries a ClientCertRequest.
            27 -> {
                val webViewClient = firstArg as WebViewClientProxyApi.WebViewClientCompatImpl
                val site = secondArg as WebView
                val request = thirdArg as ClientCertRequest
                WebViewClientProxyApi.WebViewClientCompatImpl.y(webViewClient, site, request)
            }

            28 -> {
                val webViewClient = firstArg as WebViewClientProxyApi.WebViewClientCompatImpl
                val webView = secondArg as WebView
                val request = thirdArg as WebResourceRequest
                WebViewClientProxyApi.WebViewClientCompatImpl.s(webViewClient, webView, request)
            }

            else -> {
                // Reached by any kind other than 0 to 28.
                val webViewClient = firstArg as WebViewClientProxyApi.WebViewClientImpl
                val webView = secondArg as WebView
                val request = thirdArg as WebResourceRequest
                WebViewClientProxyApi.WebViewClientImpl.x(webViewClient, webView, request)
            }
        }
    }

    /**
     * Creates the font-based emoji configuration, points its metadata loader at
     * the given executor and starts loading. If anything fails, the callback is
     * told and the executor is shut down.
     */
    private fun initEmojiCompat() {
        val configSource = firstArg as EmojiConfigSource
        val wrappedInitCallback = secondArg as LoadCallback
        val executor = thirdArg as ThreadPoolExecutor
        try {
            // A null configuration from the factory is turned into an exception so it reaches the
            // same catch as any other failure.
            val fontConfig = FontConfigFactory.create(configSource.context)
                    ?: throw RuntimeException("EmojiCompat font provider not available on this device."
                    )
            val loader =
                    fontConfig.loader
            // The executor is set under the loader's own lock, before load is called.
            synchronized(loader.lock) {
                loader.executor = executor
            }
            // ShutdownOnLoadCallback receives both the caller's callback and the executor. A
            // failure before this point is handled by the catch below, which shuts the pool down
            // directly.
            fontConfig.loader
                    .load(ShutdownOnLoadCallback(wrappedInitCallback, executor))
        }
        catch (t: Throwable) {
            // The callback is told first, and then the pool is shut down. shutdown lets tasks
            // already queued finish but accepts no new ones.
            wrappedInitCallback.onFailed(t)
            executor.shutdown()
        }
    }
}
