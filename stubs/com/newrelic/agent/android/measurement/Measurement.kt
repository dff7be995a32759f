// Stand-ins for the monitoring agent's measurement classes, which no registry serves under these names.
package com.newrelic.agent.android.measurement

import com.newrelic.agent.android.activity.NamedActivity

class MeasurementPool

class MeasurementEngine {
    val pools = HashMap<String, MeasurementPool>()

    companion object {
        fun a(engine: MeasurementEngine, activity: NamedActivity, pool: MeasurementPool) {
            engine.pools[activity.name] = pool
        }
    }
}
