package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;
import java.util.List;

/**
 * What native sends about the app and user when the long link authenticates.
 */
public class TitanAppInfo {
    public String titanId;
    public String appVersion;
    public String userAgent;
    public int os;
    public String channel;
    public String manufacurer;
    public String model;
    public String osVersion;
    public boolean repackage;
    public String uid;
    public String accessToken;
    public String cpuArch;
    public String rom;
    public String brand;
    public HashMap<String, String> customPayload;
    public HashMap<String, String> commonPayload;

    /**
     * Equal in every field; of the common payload only the keys in whiteKeys are compared, and
     * none when whiteKeys is null.
     */
    public boolean equalsIgnoreCommonPayload(TitanAppInfo o, List<String> whiteKeys) {
        if (o == null) {
            return false;
        }
        if (!(os == o.os && repackage == o.repackage && eq(titanId, o.titanId) && eq(appVersion, o.appVersion)
                && eq(userAgent, o.userAgent) && eq(channel, o.channel) && eq(manufacurer, o.manufacurer)
                && eq(model, o.model) && eq(osVersion, o.osVersion) && eq(uid, o.uid) && eq(accessToken, o.accessToken)
                && eq(cpuArch, o.cpuArch) && eq(rom, o.rom) && eq(brand, o.brand) && eq(customPayload, o.customPayload))) {
            return false;
        }
        if (whiteKeys != null) {
            for (String key : whiteKeys) {
                Object mine = commonPayload != null ? commonPayload.get(key) : null;
                Object theirs = o.commonPayload != null ? o.commonPayload.get(key) : null;
                if (!eq(mine, theirs)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "TitanAppInfo{titanId='" + titanId + "', appVersion='" + appVersion + "', os=" + os + ", channel='"
                + channel + "', model='" + model + "', osVersion='" + osVersion + "', uid='" + uid + "', customPayload="
                + customPayload + '}';
    }
}
