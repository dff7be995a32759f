package remoteconfig

import java.util.function.Supplier
import measurement.AnalyticsBridge

/** Remembers, per personalization key, the choice already logged, so that each is logged once. */
class PersonalizationTracker(val analyticsProvider: Supplier<AnalyticsBridge?>) {
    val loggedChoiceIds = HashMap<String, String>()
}

/** Logs personalization choices through its [tracker] (TaskDispatcher kind 7). */
class PersonalizationCallback(val tracker: PersonalizationTracker)

/** A remote config client; [settings] holds the settings applied to it. */
class ConfigClient {
    val settings = HashMap<String, Any?>()
}
