/*
 * Record of device and engine environment strings, reported under group 10139. The class-level
 * TAGS default sends cpuAbi, apiLevel, systemChromiumVersion, mecoSdkVersion, mecoCoreVersion,
 * mecoChromiumVersion and greyChannel as tags. systemUA and mecoUA carry their own FIELDS
 * annotation and go to the string map instead, and the long map stays empty. The nested builder
 * fills the fields through the setters and returns the instance for KVInfo.report or asyncReport.
 */
package meco.statistic.kv.info;

import meco.statistic.anno.ReportEnum;
import meco.statistic.anno.ReportType;

/**
 * Every field here is a String, which the TAGS bucket needs because KVInfo casts each tag value to
 * String.
 */
@ReportType(ReportEnum.TAGS)
public class MecoBasicInfo extends KVInfo {
    private String cpuAbi;
    /**
     * Held as a String tag here. MecoComponentVerifyTimecostInfo has a long field of the same
     * name, but it reports under another group.
     */
    private String apiLevel;
    /**
     * Moves this field out of the tag map into the string field map, still keyed systemUA.
     */
    @ReportType(ReportEnum.FIELDS)
    private String systemUA;
    private String systemChromiumVersion;
    /**
     * Same override as systemUA: sent in the string field map under the key mecoUA.
     */
    @ReportType(ReportEnum.FIELDS)
    private String mecoUA;
    private String mecoSdkVersion;
    private String mecoCoreVersion;
    private String mecoChromiumVersion;
    private String greyChannel; // 灰度渠道

    /**
     * Fixed group ID; no constructor accepts a different one.
     */
    public MecoBasicInfo() {
        super(10139);
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getSystemUA() {
        return systemUA;
    }

    public void setSystemUA(String systemUA) {
        this.systemUA = systemUA;
    }

    public String getSystemChromiumVersion() {
        return systemChromiumVersion;
    }

    public void setSystemChromiumVersion(String systemChromiumVersion) {
        this.systemChromiumVersion = systemChromiumVersion;
    }

    public String getMecoUA() {
        return mecoUA;
    }

    public void setMecoUA(String mecoUA) {
        this.mecoUA = mecoUA;
    }

    public String getMecoSdkVersion() {
        return mecoSdkVersion;
    }

    public void setMecoSdkVersion(String mecoSdkVersion) {
        this.mecoSdkVersion = mecoSdkVersion;
    }

    public String getMecoCoreVersion() {
        return mecoCoreVersion;
    }

    public void setMecoCoreVersion(String mecoCoreVersion) {
        this.mecoCoreVersion = mecoCoreVersion;
    }

    public String getMecoChromiumVersion() {
        return mecoChromiumVersion;
    }

    public void setMecoChromiumVersion(String mecoChromiumVersion) {
        this.mecoChromiumVersion = mecoChromiumVersion;
    }

    public String getGreyChannel() {
        return greyChannel;
    }

    public void setGreyChannel(String greyChannel) {
        this.greyChannel = greyChannel;
    }

    /**
     * Wraps a single instance created up front. Every with method writes straight into it, so
     * build() returns that same object each time and later with calls still change it.
     */
    public static final class MecoBasicInfoBuilder {
        private final MecoBasicInfo mecoBasicInfo;

        /**
         * Private, so instances come only from aMecoBasicInfo().
         */
        private MecoBasicInfoBuilder() {
            mecoBasicInfo = new MecoBasicInfo();
        }

        public static MecoBasicInfoBuilder aMecoBasicInfo() {
            return new MecoBasicInfoBuilder();
        }

        public MecoBasicInfoBuilder withCpuAbi(String cpuAbi) {
            mecoBasicInfo.setCpuAbi(cpuAbi);
            return this;
        }

        public MecoBasicInfoBuilder withGreyChannel(String greyChannel) {
            mecoBasicInfo.setGreyChannel(greyChannel);
            return this;
        }

        public MecoBasicInfoBuilder withApiLevel(String apiLevel) {
            mecoBasicInfo.setApiLevel(apiLevel);
            return this;
        }

        public MecoBasicInfoBuilder withSystemUA(String systemUA) {
            mecoBasicInfo.setSystemUA(systemUA);
            return this;
        }

        public MecoBasicInfoBuilder withSystemChromiumVersion(String systemChromiumVersion) {
            mecoBasicInfo.setSystemChromiumVersion(systemChromiumVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoUA(String mecoUA) {
            mecoBasicInfo.setMecoUA(mecoUA);
            return this;
        }

        public MecoBasicInfoBuilder withMecoSdkVersion(String mecoSdkVersion) {
            mecoBasicInfo.setMecoSdkVersion(mecoSdkVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoCoreVersion(String mecoCoreVersion) {
            mecoBasicInfo.setMecoCoreVersion(mecoCoreVersion);
            return this;
        }

        public MecoBasicInfoBuilder withMecoChromiumVersion(String mecoChromiumVersion) {
            mecoBasicInfo.setMecoChromiumVersion(mecoChromiumVersion);
            return this;
        }

        /**
         * No field is checked. A value never set is still put into the tag or string map, as a
         * null value under its field name.
         */
        public MecoBasicInfo build() {
            return mecoBasicInfo;
        }
    }
}
