/*
 * Reads an 18-character config version string by fixed positions: [0,3) a prefix, [3,4) an
 * environment flag where "0" marks non-production, [4,10) the app version and [10,18) a suffix.
 * Static checks validate the length, agreement of the flag with the current Foundation
 * environment, and optionally the app version. Instance getters cache each segment on first use,
 * and isNewerThan orders two values by the numeric app version, then the numeric suffix.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

public class CvParser {
    private static final String TAG = "PinRC.CvParser";
    private static final int CV_LENGTH = 18;

    private final String cv;
    private String prefixSegment;
    private String envSegment;
    private String appVersionSegment;
    private String suffixSegment;

    /**
     * A null input becomes "0", which fails the 18-character length check, so it is never valid.
     */
    public CvParser(String cv) {
        if (cv != null) {
            this.cv = SafeCollections.normalize(cv);
        } else {
            this.cv = "0";
        }
    }

    public static CvParser createEmpty() {
        return new CvParser("0");
    }

    public boolean isValid() {
        return isValidCv(cv);
    }

    /**
     * In production the environment character must not be "0"; outside production it must be "0".
     * Any other pairing is rejected.
     */
    public static boolean isValidCv(String cv) {
        if (SafeCollections.length(cv) != CV_LENGTH) {
            Logger2.debug(TAG, "Invalid cv. wrong length " + cv);
            return false;
        }
        boolean isProd = Foundation.instance().environment().isProd();
        if (isProd && isNonProdEnv(cv) || !isProd && !isNonProdEnv(cv)) {
            Logger2.info(TAG, "Invalid cv %s. InCompatible env, Cur prod is Prod? %s",
                    cv, String.valueOf(isProd));
            return false;
        }
        return true;
    }

    /**
     * When version is true, the value must also carry the running app's formatted version in
     * [4,10).
     */
    public static boolean isValidWithVersion(String cv, boolean version) {
        if (!isValidCv(cv)) {
            return false;
        }
        if (version) {
            boolean ret = versionMatches(cv);
            if (!ret) {
                Logger2.info(TAG, "Invalid CV. app version not match. Cv:" + cv
                        + "; appVer: " + MUtils.getFormat2AppVersion());
            }
            return ret;
        }
        return true;
    }

    private static boolean versionMatches(String cv) {
        // substring: [4, 10)
        String appVer = SafeIndexUtils.substring(cv, 4, 10);
        return Objects.equals(appVer, MUtils.getFormat2AppVersion());
    }

    private static boolean isNonProdEnv(String cv) {
        // substring: [3, 4)
        String envPart = SafeIndexUtils.substring(cv, 3, 4);
        return isZeroSegment(envPart);
    }

    private static boolean isZeroSegment(String cv) {
        return Objects.equals(cv, "0");
    }

    /**
     * The segment is re-read whenever the cached value is empty, so an empty substring is
     * recomputed on every call.
     */
    public String getPrefix() {
        if (TextUtils.isEmpty(prefixSegment)) {
            // substring: [0, 3)
            prefixSegment = SafeIndexUtils.substring(cv, 0, 3);
        }
        return prefixSegment;
    }

    public boolean isNonProd() {
        if (TextUtils.isEmpty(envSegment)) {
            // substring: [3, 4)
            envSegment = SafeIndexUtils.substring(cv, 3, 4);
        }
        return isZeroSegment(envSegment);
    }

    public String getAppVersion() {
        if (TextUtils.isEmpty(appVersionSegment)) {
            appVersionSegment = SafeIndexUtils.substring(cv, 4, 10);
        }
        return appVersionSegment;
    }

    public String getSuffix() {
        if (TextUtils.isEmpty(suffixSegment)) {
            // substring: [10, lenth)
            suffixSegment = SafeIndexUtils.substringFrom(cv, 10);
        }
        return suffixSegment;
    }

    public String getCv() {
        return cv;
    }

    /**
     * Compares only the normalized string, which is consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof CvParser) {
            CvParser that = (CvParser) obj;
            return TextUtils.equals(this.cv, that.getCv());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return SafeCollections.hashCode(cv);
    }

    /**
     * Example: app versions 070100 and 070000 parse to 70100 and 70000, so this one is newer. With
     * equal app versions the suffixes decide, and an unparsable part counts as 0.
     */
    public boolean isNewerThan(CvParser than) {
        int curAppVer = parseVersionPart(getAppVersion());
        int thanAppVer = parseVersionPart(than.getAppVersion());
        if (curAppVer > thanAppVer) return true;
        if (curAppVer == thanAppVer) {
            int curSuffix = parseVersionPart(getSuffix());
            int thanSuffix = parseVersionPart(than.getSuffix());
            return curSuffix > thanSuffix;
        }
        return false;
    }

    /**
     * Returns whether curCv is newer than newCv. An empty or invalid current value is never newer,
     * while a valid current value beats an empty or invalid new one.
     */
    public static boolean isNewerCv(String curCv, String newCv) {
        if (TextUtils.isEmpty(curCv) || !isValidCv(curCv)) return false;
        if (TextUtils.isEmpty(newCv) || !isValidCv(newCv)) return true;
        CvParser cvParser = new CvParser(curCv);
        return cvParser.isNewerThan(new CvParser(newCv));
    }

    /**
     * @return int value of the segment; 0 if empty or not a number.
     */
    private int parseVersionPart(String part) {
        // Integer.parseInt failures are caught as Throwable and logged, so malformed text orders
        // as 0.
        if (TextUtils.isEmpty(part)) {
            return 0;
        }
        try {
            return Integer.parseInt(part);
        } catch (Throwable t) {
            Logger2.error(TAG, "asInt error: " + part);
        }
        return 0;
    }
}
