/*
 * Base listener for startup stages with empty hooks, so a subclass overrides only the stages it
 * needs. Each hook receives the fast-startup flag.
 */
package com.valdanor.pinduoduo.log.startup;

public abstract class StartupStageListener {

    public void onStart(boolean fastStartupMode) {
    }

    public void onIdle(boolean fastStartupMode) {
    }

    public void onComplete(boolean fastStartupMode) {
    }
}
