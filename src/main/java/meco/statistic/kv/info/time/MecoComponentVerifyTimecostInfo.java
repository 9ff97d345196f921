/*
 * Long-valued record under group 10143 with eight values, from configIo to signatureVerify. The
 * class carries FIELDS and none of its fields has its own annotation. KVInfo's scan therefore puts
 * every field in the long map under its name and leaves the tag and string maps empty. Values are
 * filled through the nested builder, one with method per field, and sent with report or
 * asyncReport.
 */
package meco.statistic.kv.info.time;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;
import meco.statistic.kv.info.KVInfo;

@ReportType(ReportEnum.FIELDS)
public class MecoComponentVerifyTimecostInfo extends KVInfo {

    /**
     * Each field must stay a primitive long. KVInfo compares the type with long.class, so a Long
     * or int field would be skipped without any error.
     */
    private long configIo;
    /**
     * Same name as the String apiLevel tag in MecoBasicInfo, but here it is a long in a different
     * group, so the two never meet in one map.
     */
    private long apiLevel;
    private long apkSize;
    private long soVerify;
    private long apkMd5;
    private long apkQuickMd5;
    private long sdkSupportVersion;
    private long signatureVerify;

    public MecoComponentVerifyTimecostInfo() {
        // Fixed group; every instance reports under 10143.
        super(10143);
    }

    public long getConfigIo() {
        return configIo;
    }

    public void setConfigIo(long configIo) {
        this.configIo = configIo;
    }

    public long getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(long apiLevel) {
        this.apiLevel = apiLevel;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public long getSoVerify() {
        return soVerify;
    }

    public void setSoVerify(long soVerify) {
        this.soVerify = soVerify;
    }

    public long getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(long apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public long getApkQuickMd5() {
        return apkQuickMd5;
    }

    public void setApkQuickMd5(long apkQuickMd5) {
        this.apkQuickMd5 = apkQuickMd5;
    }

    public long getSdkSupportVersion() {
        return sdkSupportVersion;
    }

    public void setSdkSupportVersion(long sdkSupportVersion) {
        this.sdkSupportVersion = sdkSupportVersion;
    }

    public long getSignatureVerify() {
        return signatureVerify;
    }

    public void setSignatureVerify(long signatureVerify) {
        this.signatureVerify = signatureVerify;
    }

    /**
     * Builder over one pre-made instance. Fields that are never given keep their default of 0 and
     * are still sent.
     */
    public static final class MecoComponentVerifyTimecostInfoBuilder {
        private final MecoComponentVerifyTimecostInfo mecoComponentVerifyTimecostInfo;

        private MecoComponentVerifyTimecostInfoBuilder() {
            mecoComponentVerifyTimecostInfo = new MecoComponentVerifyTimecostInfo();
        }

        public static MecoComponentVerifyTimecostInfoBuilder aMecoComponentVerifyTimecostInfo() {
            return new MecoComponentVerifyTimecostInfoBuilder();
        }

        public MecoComponentVerifyTimecostInfoBuilder withConfigIo(long configIo) {
            mecoComponentVerifyTimecostInfo.setConfigIo(configIo);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withApiLevel(long apiLevel) {
            mecoComponentVerifyTimecostInfo.setApiLevel(apiLevel);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withApkSize(long apkSize) {
            mecoComponentVerifyTimecostInfo.setApkSize(apkSize);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withSoVerify(long soVerify) {
            mecoComponentVerifyTimecostInfo.setSoVerify(soVerify);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withApkMd5(long apkMd5) {
            mecoComponentVerifyTimecostInfo.setApkMd5(apkMd5);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withApkQuickMd5(long apkQuickMd5) {
            mecoComponentVerifyTimecostInfo.setApkQuickMd5(apkQuickMd5);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withSdkSupportVersion(long sdkSupportVersion) {
            mecoComponentVerifyTimecostInfo.setSdkSupportVersion(sdkSupportVersion);
            return this;
        }

        public MecoComponentVerifyTimecostInfoBuilder withSignatureVerify(long signatureVerify) {
            mecoComponentVerifyTimecostInfo.setSignatureVerify(signatureVerify);
            return this;
        }

        /**
         * Returns that instance itself, so reusing the builder changes a record already built.
         */
        public MecoComponentVerifyTimecostInfo build() {
            return mecoComponentVerifyTimecostInfo;
        }
    }
}
