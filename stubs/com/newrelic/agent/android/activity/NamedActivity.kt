// Stand-in for the monitoring agent's named activity, which no registry serves under this name.
package com.newrelic.agent.android.activity

class NamedActivity(val name: String)
