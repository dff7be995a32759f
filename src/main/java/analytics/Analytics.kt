/*
 * Holds an analytics client's state and keeps it in one SQLite file per instance name.
 * TaskDispatcher kind 6 fills in the client's fields. After that, logEvent builds each event as
 * JSON, appends it to the events table and writes the counters back through putValue. LocalStore
 * picks the table by the value's runtime type. When a write fails, it deletes the database and
 * lets StoreResetListener write the ids back into the new file. ForegroundListener, once
 * registered as Application activity callbacks through LifecycleMonitor, moves sessionId and
 * lastEventTime as activities resume and pause.
 */
package analytics

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.CursorWindowAllocationException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Bundle
import android.util.Log
import connector.EventConnector
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import network.CallConfig
import org.json.JSONObject

/** An analytics client of one instance name; TaskDispatcher kind 6 initializes it. */
class AnalyticsClient(
    val context: Context,
    val instanceName: String,
    val trackForeground: Boolean = false,
    val trackingOptions: TrackingOptions = TrackingOptions(),
    val uploadConfig: CallConfig = CallConfig(),
    val uploadExecutor: Executor = Executors.newSingleThreadExecutor(),
) {
    /**
     * Set once the client is set up; kind 6 leaves a client that already has it set untouched.
     */
    var initialized = false
    var apiKey: String? = null
    var httpClient: RequestClient? = null
    /**
     * Needs the application context to be an Application; any other Context makes this cast throw
     * ClassCastException.
     */
    val lifecycleTarget get() = context.applicationContext as Application
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var deviceInfo: DeviceDetails
    var deviceId: String? = null
    var userId: String? = null
    /**
     * The database file is named after instanceName, so two clients with the same name share rows
     * while different names never do.
     */
    val store = LocalStore(context, instanceName)
    val eventConnector = EventConnector()
    var optOut = false
    /**
     * In these ids and times, -1 means none yet.
     */
    var previousSessionId = -1L
    var sessionId = -1L
    var sequenceNumber = 0L
    var lastEventId = -1L
    var lastIdentifyId = -1L
    var lastEventTime = -1L
    var uploadScheduler: UploadScheduler? = null

    /**
     * Returns the stored id when there is one. Only on a miss does it make a random UUID and store
     * it, so later calls on the same instance name return that same id.
     */
    fun initializeDeviceId() =
        store.getValue("store", "device_id") as String? ?: UUID.randomUUID().toString().also { store.putValue("device_id", it) }

    /**
     * Returns [default] when the key is missing or holds null. For example, readLong(-1L,
     * "sequence_number") on a new store gives -1.
     */
    fun readLong(default: Long, key: String) = store.getValue("long_store", key) as Long? ?: default

    fun logEvent(
        eventType: String, eventProperties: JSONObject?, userProperties: JSONObject?,
        groups: JSONObject?, groupProperties: JSONObject?, timestamp: Long, outOfSession: Boolean,
    ): Long {
        // Counted before the event is built, so events are numbered from 1: two calls leave this
        // at 2.
        sequenceNumber++
        val event = JSONObject().put("event_type", eventType)
            .put("event_properties", eventProperties ?: JSONObject())
            .put("user_properties", userProperties ?: JSONObject())
            .put("groups", groups).put("group_properties", groupProperties)
            .put("timestamp", timestamp).put("session_id", if (outOfSession) -1L else sessionId)
            .put("device_id", deviceId).put("user_id", userId).put("sequence_number", sequenceNumber)
        // addEvent returns the new row id, or -1 when the write failed and the store was
        // recreated; lastEventId takes either one.
        lastEventId = store.addEvent(event.toString())
        lastEventTime = timestamp
        // These three values are Longs, so putValue files them in long_store, which is where
        // readLong looks.
        store.putValue("sequence_number", sequenceNumber)
        store.putValue("last_event_id", lastEventId)
        store.putValue("last_event_time", lastEventTime)
        return lastEventId
    }
}

/** Fields that may be tracked; all are, but for those given as disabled. */
class TrackingOptions(private val disabled: Set<String> = emptySet()) {
    fun isEnabled(field: String) = field !in disabled
}

/** The device facts that events carry, read once by [prefetch]. */
class DeviceDetails(val context: Context, val instanceName: String, val adidEnabled: Boolean) {
    var osVersion: String? = null
    var model: String? = null
    var language: String? = null

    /**
     * Reads the values at call time; until this runs, all three fields stay null.
     */
    fun prefetch() {
        osVersion = Build.VERSION.RELEASE
        model = Build.MODEL
        language = Locale.getDefault().language
    }
}

class RequestClient(val config: CallConfig)

class UploadScheduler(val store: LocalStore, val config: CallConfig, val executor: Executor, val client: AnalyticsClient)

class StorageAllocationException(message: String?) : RuntimeException(message)

/** Writes the client's ids back into a store that was recreated. */
class StoreResetListener(private val amplitude: AnalyticsClient, private val client: AnalyticsClient) {
    /**
     * Takes the device id from the first client and the user id from the second. These writes
     * reopen the deleted database, and onCreate builds its tables again; a null id is stored as a
     * null value.
     */
    fun onReset() {
        amplitude.store.putValue("device_id", amplitude.deviceId)
        amplitude.store.putValue("user_id", client.userId)
    }
}

/** Starts a session when an activity resumes and notes the last event time when it pauses. */
class ForegroundListener(private val client: AnalyticsClient) : Application.ActivityLifecycleCallbacks {
    /**
     * Each resume sets a new session id equal to the current time in milliseconds.
     */
    override fun onActivityResumed(activity: Activity) {
        client.sessionId = System.currentTimeMillis()
    }

    override fun onActivityPaused(activity: Activity) {
        client.lastEventTime = System.currentTimeMillis()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/**
 * getInstance returns the object itself; register passes the listener straight to the Application.
 */
object LifecycleMonitor {
    fun getInstance() = this

    fun register(listener: Application.ActivityLifecycleCallbacks, application: Application) =
        application.registerActivityLifecycleCallbacks(listener)
}

/** The client's SQLite store: text values in `store`, integers in `long_store`, events in `events`. */
class LocalStore(private val context: Context, instanceName: String) :
    SQLiteOpenHelper(context, "analytics_$instanceName.db", null, 1) {
    var resetListener: StoreResetListener? = null

    /**
     * Runs whenever the file does not exist yet, including right after write deletes it, so all
     * three tables come back empty.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE store (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE long_store (key TEXT PRIMARY KEY, value INTEGER)")
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Puts a Long into `long_store`, anything else into `store` as text. */
    fun putValue(key: String, value: Any?) {
        // Only a Long goes to long_store. An Int or a Boolean is stored as text in store, so
        // getValue with "long_store" won't find it. For example, putValue("opt_out", 1L) lands in
        // long_store.
        val table = if (value is Long) "long_store" else "store"
        // key is the primary key, so putting a key a second time replaces the earlier row instead
        // of adding one.
        write { insertWithOnConflict(table, null, ContentValues().apply { put("key", key); put("value", value?.toString()) }, SQLiteDatabase.CONFLICT_REPLACE) }
    }

    /** The value of [key] in [table]: a String from `store`, a Long from `long_store`, null when absent. */
    @Synchronized
    fun getValue(table: String, key: String): Any? = try {
        // The caller names the table, so text is found only with "store" and a Long only with
        // "long_store".
        readableDatabase.query(table, arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use {
            // moveToFirst is false when no row matches; a stored null also reads back as null.
            if (!it.moveToFirst() || it.isNull(0)) null else if (table == "long_store") it.getLong(0) else it.getString(0)
        }
    } catch (e: CursorWindowAllocationException) {
        // Wraps the cursor failure in this program's own exception and keeps its message.
        throw StorageAllocationException(e.message)
    }

    /**
     * write returns null after a failure, which becomes -1 here; a success returns the
     * autoincrement row id.
     */
    fun addEvent(event: String) = write { insertOrThrow("events", null, ContentValues().apply { put("event", event) }) } ?: -1L

    /** Runs [block] on the writable database; on an SQLiteException, recreates the database and calls [resetListener]. */
    @Synchronized
    private fun <T> write(block: SQLiteDatabase.() -> T): T? = try {
        writableDatabase.block()
    } catch (e: SQLiteException) {
        Log.e("LocalStore", "Write failed, recreating the database", e)
        // The helper is closed before the file is deleted, and the listener runs only after that.
        // Its putValue calls then open a fresh database.
        close()
        context.deleteDatabase(databaseName)
        resetListener?.onReset()
        // putValue ignores this null, so the value whose write failed is not written again.
        null
    }
}
