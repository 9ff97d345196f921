/*
 * Bridges an Android lifecycle owner's ON_DESTROY event to the PageDestroyCallback given at
 * construction.
 */
package com.valdanor.foundation.apm.page_time;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class PageLifecycleObserver implements LifecycleObserver {

    private PageDestroyCallback onPageLifecycleEvent;

    public PageLifecycleObserver(PageDestroyCallback onPageLifecycleEvent) {
        this.onPageLifecycleEvent = onPageLifecycleEvent;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onHostPageDestroy() {
        this.onPageLifecycleEvent.onPageDestroy();
    }

    /**
     * A class with an empty default rather than an interface, so callers override only
     * onPageDestroy and the super call does nothing.
     */
    public static class PageDestroyCallback {
        public void onPageDestroy() {

        }
    }
}
