package com.valdanor.testing;

import android.app.Activity;
import android.content.Context;

import com.valdanor.deliver.SampleApplication;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.deliver.splash.SplashActivity;
import com.valdanor.foundation.basekit.config.AppContext;

import org.robolectric.Robolectric;

/**
 * The manifest's SampleApplication on a later launch: the courier accepted the agreement on an
 * earlier run (the "is_first" mark of the "setting" store that KvStore keeps), so the start runs
 * as on every launch after the first, delayed tasks included.
 */
public class ReturningApp extends SampleApplication {

    @Override
    protected void attachBaseContext(Context base) {
        base.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("is_first", false).commit();
        super.attachBaseContext(base);
    }

    /**
     * The courier opens the app: the launcher activity, whose splash flow asks the servers for the
     * A/B flags and experiments.
     */
    public static Activity open() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * The courier, logged out, opens the app and gets the login page. The app's stores live as
     * long as the JVM, so a test before may have logged in: that login ends first.
     */
    public static LoginActivity openLoggedOut() {
        AppContext.getInstance().getAccountManager().logout();
        open();
        return ShownViews.next(LoginActivity.class);
    }
}
