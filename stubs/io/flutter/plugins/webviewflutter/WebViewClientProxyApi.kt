// Stand-in for the Flutter WebView plugin's client proxy, which no registry serves.
package io.flutter.plugins.webviewflutter

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

class WebViewClientProxyApi {
    class WebViewClientCompatImpl {
        companion object {
            fun y(client: WebViewClientCompatImpl, view: WebView, request: ClientCertRequest) = request.cancel()

            fun s(client: WebViewClientCompatImpl, view: WebView, request: WebResourceRequest) = loadRequest(view, request)
        }
    }

    class WebViewClientImpl {
        companion object {
            fun x(client: WebViewClientImpl, view: WebView, request: WebResourceRequest) = loadRequest(view, request)
        }
    }
}

private fun loadRequest(view: WebView, request: WebResourceRequest) = view.loadUrl(request.url.toString())
