/*
 * Application class that passes its loader an application-like class name, a loader class name and
 * fixed options.
 */
package com.valdanor.deliver;

import xmg.mobilebase.kenit.loader.app.KenitApplication;

public class SampleApplication extends KenitApplication {

    public SampleApplication() {
        super(15, "com.valdanor.startup.DeliverApplicationLike", "xmg.mobilebase.kenit.loader.KenitLoader", false, false, false);
    }
}
