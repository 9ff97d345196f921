/*
 * Startup task that stores implementation classes, not instances, in the media core's static
 * registry: a no-op placeholder, the remote-config experiment provider and the class used as
 * logger.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ImplRegistry;
import com.valdanor.startup.core.NoOpPlaceholder;

public class MediaCoreInitTask implements InitTask {
    @Override
    public void init(Application app) {
        ImplRegistry.placeholder = NoOpPlaceholder.class;
        ImplRegistry.expConfigImpl = ExpValueProvider.class;
        ImplRegistry.loggerImpl = MediaLogInitTask.class;
    }
}
