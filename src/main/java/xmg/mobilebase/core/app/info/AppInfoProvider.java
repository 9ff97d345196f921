package xmg.mobilebase.core.app.info;

/**
 * The in-house app-info API: the facts about the running
 * app and device that requests carry.
 */
public interface AppInfoProvider {

    /** "prod" or "test". */
    String getEnvironment();

    String getDeviceId();

    String getBuildNo();

    String getVersion();

    String getSubType();

    long getInternalNo();

    String getOperator();

    String getNetwork();
}
