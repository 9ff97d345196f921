/*
 * Forwards capability queries to the CapabilityImpl class registered in ImplRegistry through a
 * single, lazily built instance. Each public method first calls ensureImpl, then delegates. With
 * no implementation, isSupported answers false and the other getters answer null, and no error is
 * reported.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * 对外提供能力的壳
 */
public class CapabilityShell {
    /**
     * Created on demand by ensureImpl; left null if no class is registered or instantiation
     * throws.
     */
    private CapabilityImpl impl = null;

    private CapabilityShell() {

    }

    private static volatile CapabilityShell instance = null;

    public static CapabilityShell getInstance() {
        if (instance == null) {
            synchronized (CapabilityShell.class) {
                if (instance == null) {
                    instance = new CapabilityShell();
                }
            }
        }
        return instance;
    }

    private CapabilityImpl createImpl() {
        if (ImplRegistry.capabilityImpl != null) {
            try {
                // newInstance runs the registered class's public no-argument constructor; any
                // exception is logged and null is returned.
                return (CapabilityImpl)ImplRegistry.capabilityImpl.newInstance();
            }catch (Exception e) {
                PddLogger.getInstance().logError("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * Retries creation on every call while impl is still null.
     */
    private void ensureImpl() {
        if (impl == null) {
            impl = createImpl();
        }
    }

    public boolean isSupported(){
        ensureImpl();
        if (impl != null) {
            return impl.isSupported();
        } else {
            return false;
        }
    }

    public CapabilityImpl.CapabilityInfo getCapabilities(){
        ensureImpl();
        if (impl != null) {
            return impl.getCapabilities();
        } else {
            return null;
        }
    }

    public CapabilityImpl.DeviceProfile getProfile(){
        ensureImpl();
        if (impl != null) {
            return impl.getProfile();
        } else {
            return null;
        }
    }

    public String getVersion() {
        ensureImpl();
        if (impl != null) {
            return impl.getVersion();
        } else {
            return null;
        }
    }
}
