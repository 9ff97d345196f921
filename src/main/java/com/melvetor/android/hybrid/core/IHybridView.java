package com.melvetor.android.hybrid.core;

import android.webkit.ValueCallback;

/**
 * A view that runs a page's JavaScript.
 */
public interface IHybridView {
    void evaluateJavascript(String js, ValueCallback callback);
}
