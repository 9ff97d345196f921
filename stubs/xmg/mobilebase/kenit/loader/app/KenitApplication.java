// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import xmg.mobilebase.kenit.entry.DefaultApplicationLike;

/**
 * Host application: runs the Kenit loader when the base context is attached, then creates the
 * app's ApplicationLike by name and forwards the lifecycle to it.
 */
public abstract class KenitApplication extends Application {
    private final int kenitFlags;
    private final String delegateClassName;
    private final String loaderClassName;
    private final boolean kenitLoadVerifyFlag;
    private DefaultApplicationLike applicationLike;

    protected KenitApplication(int kenitFlags, String delegateClassName, String loaderClassName,
                               boolean kenitLoadVerifyFlag, boolean useDelegateLastClassLoader,
                               boolean useInterpretModeOnSupported32BitSystem) {
        this.kenitFlags = kenitFlags;
        this.delegateClassName = delegateClassName;
        this.loaderClassName = loaderClassName;
        this.kenitLoadVerifyFlag = kenitLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long elapsed = SystemClock.elapsedRealtime();
        long millis = System.currentTimeMillis();
        Intent resultIntent = loadKenit();
        try {
            applicationLike = (DefaultApplicationLike) Class.forName(delegateClassName, false, getClassLoader())
                    .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
                    .newInstance(this, kenitFlags, kenitLoadVerifyFlag, elapsed, millis, resultIntent);
        } catch (Exception e) {
            throw new IllegalStateException("create application like " + delegateClassName + " failed", e);
        }
        applicationLike.onBaseContextAttached(base);
    }

    private Intent loadKenit() {
        try {
            Object loader = Class.forName(loaderClassName, false, getClassLoader()).newInstance();
            return (Intent) loader.getClass().getMethod("tryLoad", Application.class, int.class)
                    .invoke(loader, this, kenitFlags);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationLike.onCreate();
    }
}
