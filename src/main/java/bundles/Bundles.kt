/*
 * Builds a Bundle that holds one string, which may be null, under one key.
 */
package bundles

import android.os.Bundle

object Bundles {
    fun of(key: String, value: String?) = Bundle().apply { putString(key, value) }
}
