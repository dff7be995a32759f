package network

import common.ProviderFactory

class CallConfig {
    var options: Map<String, Any> = emptyMap()
    var provider: ProviderFactory? = null

    companion object {
        /** No overrides: the client's own defaults. */
        val DEFAULT_OPTIONS: Map<String, Any> = emptyMap()
    }
}
