// Stand-in for the outside helper com.bumptech.glide.f_2, which no registry serves under this name.
package com.bumptech.glide

import org.json.JSONObject

object f_2 {
    fun y(map: Map<String, Any?>?) = map?.let { JSONObject(it) }
}
