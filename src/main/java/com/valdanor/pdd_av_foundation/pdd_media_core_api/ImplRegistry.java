/*
 * Holds the implementation classes that this package's shells instantiate by reflection, each
 * starting null.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * 注意，本类中类成员一定要是public权限的，外部才能修改赋值
 */
public class ImplRegistry {
    public static Class<? extends Object> placeholder = null;

    /**
     * Singleton shells stop reading their field once an instance exists, so later reassignment
     * does not reach them; HorizonCompatShell and PnnManagerShell read theirs on every call.
     */
    public static Class<? extends TrackerImpl> trackerImpl = null;

    public static Class<? extends ExpConfigImpl> expConfigImpl = null;

    public static Class<? extends BoolConfigImpl> boolConfigImpl = null;

    public static Class<? extends HorizonCompatImpl> horizonCompatImpl = null;

    public static Class<? extends PnnManagerImpl> pnnManagerImpl = null;

    public static Class<? extends CapabilityImpl> capabilityImpl = null;

    public static Class<? extends CommonShellImpl> commonShellImpl = null;

    public static Class<? extends LoggerImpl> loggerImpl = null;
}
