// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base;

/**
 * Kernel a WebView is built on; NONE until the layer has chosen.
 */
public enum WebViewType {
    NONE,
    MECO,
    SYSTEM
}
