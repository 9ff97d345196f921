/*
 * Holds the settings for startup stage tracking: the Application, whether this is the main
 * process, three timeouts in milliseconds and a home-render flag. Builder collects the values
 * through chained with-calls, and build() copies them into a new config. isMainProcess has no
 * public setter, so it can only be set through the builder. The other fields keep public setters
 * and can still be changed after the config is built.
 */
package com.valdanor.pinduoduo.log.startup;

import android.app.Application;

public class StartupStageComponentConfig {

    /**
     * Stored as given; no check is made for null.
     */
    private Application application;
    private boolean isMainProcess;

    /**
     * Timeouts left unset in the builder stay 0, and no check is made for zero or negative values.
     */
    private long startupCompleteTimeoutMillis;
    private long startupIdleTimeoutMillis;

    private long startupUserIdleTimeoutMillis;

    private boolean observeHomeRender;


    @Override
    public String toString() {
        // Builds the text from the Application's own toString output and the raw millisecond
        // values.
        return "StartupStageComponentConfig{" +
            "application=" + application +
            ", isMainProcess=" + isMainProcess +
            ", startupCompleteTimeoutMillis=" + startupCompleteTimeoutMillis +
            ", startupIdleTimeoutMillis=" + startupIdleTimeoutMillis +
            ", startupUserIdleTimeoutMillis=" + startupUserIdleTimeoutMillis +
            ", observeHomeRender=" + observeHomeRender +
            '}';
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public long getStartupCompleteTimeoutMillis() {
        return startupCompleteTimeoutMillis;
    }

    public void setStartupCompleteTimeoutMillis(long startupCompleteTimeoutMillis) {
        this.startupCompleteTimeoutMillis = startupCompleteTimeoutMillis;
    }

    public long getStartupIdleTimeoutMillis() {
        return startupIdleTimeoutMillis;
    }

    public void setStartupIdleTimeoutMillis(long startupIdleTimeoutMillis) {
        this.startupIdleTimeoutMillis = startupIdleTimeoutMillis;
    }

    public long getStartupUserIdleTimeoutMillis() {
        return startupUserIdleTimeoutMillis;
    }

    public void setStartupUserIdleTimeoutMillis(long startupUserIdleTimeoutMillis) {
        this.startupUserIdleTimeoutMillis = startupUserIdleTimeoutMillis;
    }

    public boolean isObserveHomeRender() {
        return observeHomeRender;
    }

    public void setObserveHomeRender(boolean observeHomeRender) {
        this.observeHomeRender = observeHomeRender;
    }

    public boolean isMainProcess() {
        return isMainProcess;
    }

    public static final class Builder {

        private Application application;

        private boolean mainProcess;
        private long completeTimeoutMillis;
        private long idleTimeoutMillis;
        private long userIdleTimeoutMillis;

        private boolean observeHomeRender;

        /**
         * Private, so the only way to get a Builder is create().
         */
        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder withApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder withMainProcess(boolean mainProcess) {
            this.mainProcess = mainProcess;
            return this;
        }

        public Builder withCompleteTimeoutMillis(long completeTimeoutMillis) {
            this.completeTimeoutMillis = completeTimeoutMillis;
            return this;
        }

        public Builder withIdleTimeoutMillis(long idleTimeoutMillis) {
            this.idleTimeoutMillis = idleTimeoutMillis;
            return this;
        }

        public Builder withUserIdleTimeoutMillis(long userIdleTimeoutMillis) {
            this.userIdleTimeoutMillis = userIdleTimeoutMillis;
            return this;
        }

        public Builder withObserveHomeRender(boolean observeHomeRender) {
            this.observeHomeRender = observeHomeRender;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs, and changing the builder later does not affect configs already
         * built.
         */
        public StartupStageComponentConfig build() {
            StartupStageComponentConfig startupStageComponentConfig = new StartupStageComponentConfig();
            startupStageComponentConfig.setApplication(application);
            startupStageComponentConfig.setStartupCompleteTimeoutMillis(completeTimeoutMillis);
            startupStageComponentConfig.setStartupIdleTimeoutMillis(idleTimeoutMillis);
            startupStageComponentConfig.setStartupUserIdleTimeoutMillis(userIdleTimeoutMillis);
            startupStageComponentConfig.setObserveHomeRender(observeHomeRender);
            // Written straight to the field because it has no setter; the nested Builder class is
            // allowed to reach the outer class's private field.
            startupStageComponentConfig.isMainProcess = mainProcess;
            return startupStageComponentConfig;
        }
    }
}
