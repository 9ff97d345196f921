/*
 * Startup step contract: an implementation does its setup in init, given the Application.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

public interface InitTask {
    void init(Application application);
}
