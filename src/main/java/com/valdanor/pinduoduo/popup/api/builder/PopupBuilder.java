/*
 * Fluent popup builder contract: reset, dismiss and the setters return the builder for chaining,
 * while attachTo returns a PopupHost for the given Activity.
 */
package com.valdanor.pinduoduo.popup.api.builder;

import android.app.Activity;

import com.valdanor.pinduoduo.popup.api.PopupHost;
import com.valdanor.pinduoduo.popup.api.PopupParams;

public interface PopupBuilder {

    public PopupBuilder reset();

    public PopupBuilder setParams(PopupParams params);

    public PopupBuilder setMessage(String message);

    public PopupHost attachTo(Activity activity);

    public PopupBuilder dismiss();

    public PopupBuilder setTag(String tag);

    public PopupBuilder setSource(String source);
}
