package meco.web;

import android.text.TextUtils;

import com.android.meco.base.provider.MecoFactory;
import com.valdanor.pinduoduo.arch.vita.VitaManager;

import java.io.File;

import meco.logger.MLog;

/**
 * Finds the kernel component (a vita component, see FlatCompConfig) for the kernel layer.
 */
public class ComponentLoader {
    private static final ComponentLoader INSTANCE = new ComponentLoader();
    private volatile CompConfigBase config;

    public static ComponentLoader getInstance() {
        return INSTANCE;
    }

    public void setConfig(CompConfigBase config) {
        this.config = config;
    }

    /**
     * The factory answers the installed component's directory, or null when the component is off
     * or not installed.
     */
    public MecoFactory getFactory() {
        return new MecoFactory() {
            @Override
            public File getComponentDir() {
                CompConfigBase c = config;
                if (c == null || !c.enabled || TextUtils.isEmpty(c.getComponentId())) {
                    return null;
                }
                String dir = VitaManager.get().getComponentDir(c.getComponentId());
                MLog.i("Meco.ComponentLoader", "getComponentDir: %s -> %s", c.getComponentId(), dir);
                return TextUtils.isEmpty(dir) ? null : new File(dir);
            }
        };
    }
}
