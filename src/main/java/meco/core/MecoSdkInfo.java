package meco.core;

/**
 * Version facts of this kernel layer, checked against a component's config.
 */
public class MecoSdkInfo {
    /** Version of the layer's interface to the kernel. */
    private static final int MECO_SDK_VERSION = 1;
    /** Oldest kernel the layer supports (the sv_min of the built-in enable_use_meco_config_v2). */
    private static final String MIN_CORE_VERSION = "0.9.2";

    public static int getMecoSdkVersion() {
        return MECO_SDK_VERSION;
    }

    public static String getMinCoreVersion() {
        return MIN_CORE_VERSION;
    }
}
