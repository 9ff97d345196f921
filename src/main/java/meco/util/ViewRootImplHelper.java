/*
 * Reaches the hidden ViewRootImpl by reflection so a WebView container can run and detach native
 * draw functors. A view that implements ViewRootImplExtension may supply the object itself;
 * otherwise its getViewRootImpl method is called reflectively. From Android N the functor call
 * goes to a static method on the class, so no instance is needed there; older releases need the
 * instance found through the view.
 */
package meco.util;

import android.os.Build;
import android.view.View;

import com.android.meco.base.util.ObjectUtils;
import com.android.meco.base.util.ReflectUtil;

import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;
import meco.webkit.WebView;

public class ViewRootImplHelper {

    /**
     * Names used in reflective lookups, so they must match the platform's method and class names
     * exactly.
     */
    public static final String GET_VIEW_ROOT_IMPL = "getViewRootImpl";
    protected static final String ANDROID_VIEW_VIEW_ROOT_IMPL = "android.view.ViewRootImpl";
    protected static final String INVOKE_FUNCTOR = "invokeFunctor";
    protected static final String DETACH_FUNCTOR = "detachFunctor";
    private static final String TAG = "Meco.ViewRootImplHelper";

    /**
     * Returns true only when a ViewRootImpl object can be found for the view, through the
     * extension or reflection.
     */
    public boolean canInvokeDrawGlFunctor(View containerView) {
        if (containerView == null) {
            MLog.w(TAG, "canInvokeDrawGlFunctor: arg containerView is null");
            return false;
        }
        return getViewRootImpl(containerView) != null;
    }

    /**
     * Returns null, after logging, on a null view or when the reflective call fails with any of
     * the three checked exceptions it catches.
     */
    public static Object getViewRootImpl(View view) {
        if (view == null) {
            MLog.w(TAG, "getViewRootImpl: null arg");
            return null;
        }
        // The extension's value wins when non-null; a null from it falls through to reflection
        // rather than being returned.
        if (view instanceof ViewRootImplExtension) {
            Object impl = ((ViewRootImplExtension) view).getViewRootImplExtension();
            if (impl != null) {
                MLog.i(TAG, "getViewRootImpl: get from getViewRootImplExtension");
                return impl;
            }
        }
        try {
            return ReflectUtil.invokeMethod(view, view.getClass(), GET_VIEW_ROOT_IMPL, null, null);
        } catch (NoSuchMethodException e) {
            MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
        } catch (InvocationTargetException e) {
            MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
        } catch (IllegalAccessException e) {
            MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
        }
        return null;
    }

    /**
     * The class is loaded through the WebView class's loader, and the reflective exceptions,
     * including ClassNotFoundException, are passed on to the caller.
     */
    public void invokeFunctor(View containerView, long functor, boolean waitForCompletion) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The receiver is null because the method is called as a static method here, so
            // containerView is not consulted on this path.
            ReflectUtil.invokeMethod(null, WebView.class.getClassLoader().loadClass(ANDROID_VIEW_VIEW_ROOT_IMPL), INVOKE_FUNCTOR, new Class[]{long.class, boolean.class}, new Object[]{functor, waitForCompletion});
        } else {
            Object viewRootImpl = getViewRootImpl(containerView);
            if (viewRootImpl == null) {
                // Below N there is no static path, so a missing ViewRootImpl is raised as an
                // exception instead of being skipped.
                throw new IllegalStateException("can't find ViewRootImpl object below Android N is fatal");
            }
            ReflectUtil.invokeMethod(viewRootImpl, viewRootImpl.getClass(), INVOKE_FUNCTOR, new Class[]{long.class, boolean.class}, new Object[]{functor, waitForCompletion});
        }
    }

    /**
     * A zero functor or a missing ViewRootImpl only logs a warning; reflective failures during the
     * call itself are thrown to the caller.
     */
    public void detachFunctor(View containerView, long functor) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object viewRootImpl = getViewRootImpl(containerView);
        if (functor != 0 && viewRootImpl != null) {
            ReflectUtil.invokeMethod(viewRootImpl, viewRootImpl.getClass(), DETACH_FUNCTOR, new Class[]{long.class}, new Object[]{functor});
        } else {
            MLog.w(TAG, "detachFunctor: illegal args containerView %s, functor %s", ObjectUtils.toLogString(containerView), ObjectUtils.toLogString(functor));
        }
    }
}
