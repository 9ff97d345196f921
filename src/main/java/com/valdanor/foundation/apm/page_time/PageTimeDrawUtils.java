/*
 * Detects a view's first draw and reports it once through a DrawEndCallback. addDrawEndListener
 * registers a DrawEndListener on the view's ViewTreeObserver. The listener in turn adds a
 * lifecycle observer to the hosting FragmentActivity, so it is taken off the view tree when that
 * activity is destroyed.
 */
package com.valdanor.foundation.apm.page_time;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.functional.Safe;

import java.lang.ref.WeakReference;

public class PageTimeDrawUtils {

    public static void addDrawEndListener(View currentView, DrawEndCallback callback) {
        Context context = currentView.getContext();
        // Only views whose context is a FragmentActivity get a listener, because removing it
        // depends on that activity's lifecycle; any other context returns without registering.
        if (context instanceof FragmentActivity) {
            ViewTreeObserver observer = currentView.getViewTreeObserver();
            // OnDrawListener exists from API 16 onward; older devices log their level and skip
            // registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.addOnDrawListener(new DrawEndListener((FragmentActivity) context, callback, currentView));
            } else {
                PLog.e("PageTimeOnDrawListenerUtils", "ignore for " + Build.VERSION.SDK_INT);
            }
        }
    }

    public interface DrawEndCallback {
        void onDrawEnd();
    }

    public static class DrawEndListener implements ViewTreeObserver.OnDrawListener {

        private DrawEndCallback callback;
        private boolean drawEnded = false;
        /**
         * Held weakly so the listener, which stays registered until the activity is destroyed,
         * does not keep the view from being collected.
         */
        private WeakReference<View> viewRef;

        public DrawEndListener(FragmentActivity activity, DrawEndCallback callback, View view) {
            this.callback = callback;
            viewRef = new WeakReference<>(view);
            try {
                // 页面销毁时移除绘制监听
                activity.getLifecycle().addObserver(new PageLifecycleObserver(new PageLifecycleObserver.PageDestroyCallback() {
                    @Override
                    public void onPageDestroy() {
                        super.onPageDestroy();
                        try {
                            View view = viewRef.get();
                            ViewTreeObserver tempViewTreeObserver = view.getViewTreeObserver();
                            if (tempViewTreeObserver != null) {
                                tempViewTreeObserver.removeOnDrawListener(DrawEndListener.this);
                            }
                        } catch (Exception e) {
                            PLog.e("PageTimeOnDrawListenerUtils", "--performance--, " + Log.getStackTraceString(e));
                        }
                    }
                }));
            } catch (Exception e) {
                PLog.e("PageTimeOnDrawListenerUtils", "--performance--, " + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onDraw() {
            // The listener stays registered after the first draw, so this flag turns later onDraw
            // calls into no-ops and the callback fires once.
            if (!drawEnded) {
                drawEnded = true;
                Safe.ifPresent(callback, cb -> invokeCallback(cb));
            }
        }

        private static void invokeCallback(DrawEndCallback callback) {
            callback.onDrawEnd();
        }
    }
}
