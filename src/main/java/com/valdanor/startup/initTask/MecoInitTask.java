/*
 * Initializes the Meco web layer only when MecoCoreManager reports it enabled for this
 * application, passing an empty extras map and an index resolver.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import java.util.HashMap;

import meco.core.MecoCoreManager;
import meco.web.MecoConfig;
import meco.web.MecoWebInitializer;

public class MecoInitTask  implements InitTask {
    @Override
    public void init(Application application) {
        if (MecoCoreManager.isEnabled(application)) {
            HashMap<String, String> hookUrlMap = new HashMap<>();

            MecoWebInitializer.init(application, new MecoConfig.Builder()
                    .setExtras(hookUrlMap)
                    .setFlatConfig(new MecoConfig.IndexResolver() {
                        @Override
                        public int resolveIndex(int index) {
                            // Ignores the index it is given and returns one fixed value for every
                            // input.
                            return 92039;
                        }
                    }).build());
        }
    }
}
