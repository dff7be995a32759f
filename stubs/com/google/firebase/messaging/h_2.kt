// Stand-in for an obfuscated messaging service class, which no registry serves under this name.
package com.google.firebase.messaging

import android.content.Intent
import android.os.Bundle

open class h_2 {
    var messageExtras: Bundle? = null

    open fun handleIntent(intent: Intent) {
        messageExtras = intent.extras
    }
}
