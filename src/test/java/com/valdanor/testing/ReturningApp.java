package com.valdanor.testing;

import android.app.Activity;
import android.content.Context;

import com.valdanor.deliver.SampleApplication;
import com.valdanor.deliver.splash.SplashActivity;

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
}
