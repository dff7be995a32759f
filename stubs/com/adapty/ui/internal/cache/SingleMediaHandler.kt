// Stand-in for the paywall UI library's media cache handler, which no registry serves under this name.
package com.adapty.ui.internal.cache

import java.io.File
import java.io.FileNotFoundException

/** Handles one cached media [file]. */
class SingleMediaHandler(val file: File) {
    companion object {
        fun a(handler: SingleMediaHandler, onReady: (Any?) -> Unit, onError: (Any?) -> Unit) =
            if (handler.file.exists()) onReady(handler.file) else onError(FileNotFoundException(handler.file.path))
    }
}
