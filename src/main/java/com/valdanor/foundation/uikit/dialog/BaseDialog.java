package com.valdanor.foundation.uikit.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * DeliverBaseDialog under the name most dialogs extend. Its subclasses supply their content view
 * under one of three names: createView, onCreateView(inflater, container) or createContentView;
 * each hands on to the next, so whichever one a subclass overrides is used.
 */
public class BaseDialog extends DeliverBaseDialog {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return onCreateView(inflater, container);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return createContentView(inflater, container);
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }
}
