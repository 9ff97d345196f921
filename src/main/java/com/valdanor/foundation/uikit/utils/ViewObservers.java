package com.valdanor.foundation.uikit.utils;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.view.View;

/**
 * Observers tied to a view rather than to its activity.
 */
public class ViewObservers {

    /**
     * Observes data only while view is attached to a window, so a recycled list item that is no
     * longer shown stops receiving updates.
     */
    public static <T> void observeWhileAttached(View view, final LiveData<T> data, final Observer<T> observer) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                data.observeForever(observer);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                data.removeObserver(observer);
            }
        });
    }
}
