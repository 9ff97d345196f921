// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here.
package meco.webkit;

import android.net.Uri;

/**
 * The kernel's per-WebView backend.
 */
public interface WebViewProvider {

    WebMessagePort[] createWebMessageChannel();

    void postMessageToMainFrame(WebMessage message, Uri targetUri);
}
