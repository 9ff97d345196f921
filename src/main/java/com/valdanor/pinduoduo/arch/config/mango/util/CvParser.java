package com.valdanor.pinduoduo.arch.config.mango.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

/**
 * Custom CompilationVersion
 *
 * The length of CV must be [CV_LENGTH]. The CV is laid out as follows
 * <pre>
 *  |--------------------------------------------|
 *  | [0, 3)   app number                        |
 *  | [3, 4)   environment ("0" means testing)   |
 *  | [4, 10)  app version                       |
 *  | [10, -)  config version                    |
 *  |--------------------------------------------|
 * </pre>
 */
public class CvParser {
    /**
     * A valid cv splits 3 + 1 + 6 + 8 = 18 characters: app number, environment, app version and
     * config version.
     */
    private static final int CV_LENGTH = 18;

    private String appNumber;
    private String env;
    private String appVer;
    private String configVer;

    private final String cv;


    public CvParser(String cvString) {
        if(cvString != null) {
            cv = cvString.trim();
        } else {
            // A null input becomes "0", length 1, which always fails isValid.
            cv = "0";
        }
    }

    public static CvParser empty() {
        return new CvParser("0");
    }

    public boolean isValid() {
        return isValidCv(cv);
    }

    public static boolean isValidCv(String cv) {
        // The length check must come first. The substring calls below and in the accessors would
        // throw on a string shorter than 10.
        if (cv.length() != CV_LENGTH) {
            MLog.d("Invalid cv. wrong length " + cv);
            return false;
        }

        // if the app is prod. and the cv isTesting cv
        // the app is testing, and the cv is not testing cv
        boolean isProductionApp = Foundation.instance().environment().isProd();
        // Environment digit "0" is accepted only in a non-prod build, and any other digit only in
        // prod.
        if (isProductionApp && isTestingCv(cv) || !isProductionApp && !isTestingCv(cv)) {
            MLog.i("Invalid cv %s. InCompatible env, Cur prod is Prod? %s", cv, String.valueOf(isProductionApp));
            return false;
        }

        return true;
    }

    public static boolean isValidCv(String cv, boolean checkAppVer) {
        if (!isValidCv(cv)) {
            return false;
        }

        if (checkAppVer) {
            final boolean isCurAppVersion = isValidAppVer(cv);
            if (!isCurAppVersion) {
                MLog.i("Invalid CV. app version not match. Cv:" + cv + "; appVer: " + MUtils.getFormat2AppVersion());
                return false;
            }
        }

        return true;
    }

    private static boolean isValidAppVer(String cv) {
        // Characters 4 to 10, the same span as appVer().
        String cvAppVer = cv.substring(1 + 3, 1 + 3 + 6);
        return Objects.equals(cvAppVer, MUtils.getFormat2AppVersion());
    }

    private static boolean isTestingCv(String cv) {
        String strEnv = cv.substring(3, 4);
        return isTestingEnv(strEnv);
    }

    private static boolean isTestingEnv(String env) {
        return Objects.equals(env, "0");
    }

    public String appNumber() {
        // Lazily cached. An empty field means it has not been computed yet.
        if(TextUtils.isEmpty(appNumber)) {
            appNumber = cv.substring(0, 3);
        }
        return appNumber;
    }

    public boolean isTesting() {
        if(TextUtils.isEmpty(env)) {
            env = cv.substring(3, 4);
        }
        return isTestingEnv(env);
    }

    public String appVer() {
        if(TextUtils.isEmpty(appVer)) {
            appVer = cv.substring(4, 10);
        }
        return appVer;
    }

    public String configVer() {
        if(TextUtils.isEmpty(configVer)) {
            configVer = cv.substring(10);
        }
        return configVer;
    }

    public String rawCv() {
        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o instanceof CvParser) {
            CvParser parser = (CvParser) o;
            return TextUtils.equals(cv, parser.rawCv());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return cv.hashCode();
    }

    /**
     * compare current cv with given cv
     * @param compareCv CvParser to compare with
     * @return true if current cv is greater rather than given cv; otherwise false is returned
     */
    public boolean compare(CvParser compareCv) {
        // Compares numerically: app version first, then config version only when the app versions
        // are equal. Equal cvs return false.
        int curAppVer = asInt(appVer());
        int givenAppVer = asInt(compareCv.appVer());
        if (curAppVer > givenAppVer) {
            return true;
        } else if (curAppVer == givenAppVer) {
            int curConfigVer = asInt(configVer());
            int givenConfigVer = asInt(compareCv.configVer());
            // if current configVer equals to given.. return false to ignore
            if (curConfigVer > givenConfigVer) {
                return true;
            }
        }

        // for any other cases, return false
        return false;
    }

    /**
     * compare cv1 with cv2.
     * if cv1 newer than cv2, return true
     * return false if cv1 is invalid, true if only cv2 is invalid
     *
     * @param cv1 cv
     * @param cv2 another cv
     * @return whether cv1 newer than cv2
     */
    public static boolean compare(String cv1, String cv2) {
        if(TextUtils.isEmpty(cv1) || !isValidCv(cv1)) {
            return false;
        }

        // a valid cv is newer than an invalid one
        if(TextUtils.isEmpty(cv2) || !isValidCv(cv2)) {
            return true;
        }

        return (new CvParser(cv1)).compare(new CvParser(cv2));
    }

    private int asInt(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        try {
            // An 8-digit config version is at most 99,999,999, well within int range. Non-numeric
            // text counts as 0.
            return Integer.parseInt(str);
        } catch (Throwable e) {
            MLog.e("asInt error: " + str);
        }
        return 0;
    }
}
